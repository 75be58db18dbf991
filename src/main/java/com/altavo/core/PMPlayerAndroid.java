/*
 * A process-wide singleton over the native player. Loading the class loads three native libraries
 * and stores the handle from nativeInit in a static field. getPMPlayer creates the one instance on
 * first use, passes the device name and serial to native code and runs Init. The constructor is
 * private, so every instance comes from getPMPlayer, which has already run Init. The public
 * methods forward the shared handle to their native counterparts. BMServerAttribute maps integer
 * codes to enum constants.
 */
package com.altavo.core;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class PMPlayerAndroid {	
	
	private PMPlayerAndroid(){}
	public static String getDeviceRepresentName()
	{
		// Joins the brand and the model with a '-' character.
		return Build.BRAND+ '-' + Build.MODEL ;
	}
	
	public static PMPlayerAndroid getPMPlayer() {
		if (mPMPlayer == null) {
			mPMPlayer = new PMPlayerAndroid();
			// Runs before Init, so the host name and serial are already passed in when initPlayer
			// runs.
			mPMPlayer.setHostName(getDeviceRepresentName(), Build.SERIAL);
			Log.i("Java", "Prepare to mPMPlayer.init()...");
			mPMPlayer.Init();
			Log.i("Java", "Did mPMPlayer.init() okay...");
		}
		return mPMPlayer;
	}
	
	public long getPmPlayerHandler() {
		return mPmPlayerHandle;
	}
	
	public boolean Init() {
		// Created before initPlayer, so the helper exists when native initialisation runs.
		audioRender = new AudioRenderHelper();
		initPlayer(mPmPlayerHandle);

		Log.i("Java", "PMPlayerAndroid.init done.");
		return true;
	}

	public void LoginDomain(String domainName, String userName, String password, String notificationStatus) {
		loginDomain(mPmPlayerHandle,domainName,userName,password,notificationStatus);
	}
	
	public void LogoutDomain(String domainName) {
		logoutDomain(mPmPlayerHandle,domainName);
	}
	
	public void StartService() {
		startService(mPmPlayerHandle);
	}
	
	public void StopService() {
		stopService(mPmPlayerHandle);
	}
	
	public void Deactivate() {
		deactivate(mPmPlayerHandle);
	}
	
	public int PlayMedia(BelongingsRecord belongings) {
		return playMedia(mPmPlayerHandle, belongings);
	}
	
	public int PlayMedia(BelongingsRecord belongings, String pbcName) {
		return playMedia2(mPmPlayerHandle, belongings, pbcName);
	}
	
	public void StopMedia() {
		stopMedia(mPmPlayerHandle);
	}
	
	/**
	 * Returns the native notification ID; NotificationManagerAndroid treats 0 as failure.
	 */
	public int AddNotification(String notifyName)
	{
		return addNotification(mPmPlayerHandle,notifyName);
	}
	
	public void RemoveNotification(String notifyName,int notificationID)
	{
		removeNotification(mPmPlayerHandle,notifyName,notificationID);
	}
	
	public ArrayList<PlaybackController> GetPlaybackControllers()
	{
		ArrayList<PlaybackController> PbcList = new ArrayList<PlaybackController>();
		// Each native handle becomes one PlaybackController, in the order returned; an empty array
		// gives an empty list.
		long[] PbcHandlerList = getPlaybackControllers(mPmPlayerHandle);
		for(int i=0;i<PbcHandlerList.length;++i)
		{
			PbcList.add( new PlaybackController(PbcHandlerList[i]));
		}
		
		return PbcList;
	}
	
	public void StartScanBelongings()
	{
		startScanBelongings(mPmPlayerHandle);
	}
	
	public void StopScanBelongings()
	{
		stopScanBelongings(mPmPlayerHandle);
	}
	
	private native boolean IsMediaPlaying(long nPmPlayerHandle);
	public native void setScreenResolution(int width, int height);
	private native int play(long nPmPlayerHandle, BelongingsRecord belongings);
	private native void resumeMedia(long nPmPlayerHandle);
	private native void suspendMedia(long nPmPlayerHandle);
	private native void setHostName(String hostName, String hostSerial);
	private native void refreshSurfaceView();
	
	private native boolean start(long nPmPlayerHandle);
	private native void stop(long nPmPlayerHandle);
	private native boolean initPlayer(long nPmPlayerHandle);
	private native static long nativeInit();
	
	private native boolean command(int cmd_id, Object cmd_param);
	private native int playMedia(long nPmPlayerHandle, BelongingsRecord belongings);
	private native int playMedia2(long nPmPlayerHandle, BelongingsRecord belongings, String pbcName);
	private native void stopMedia(long nPmPlayerHandle);
	private native void loginDomain(long nPmPlayerHandle, String domainName, String userName, String password, String notificationStatus);
	private native void logoutDomain(long nPmPlayerHandle, String domainName);
	private native void startService(long nPmPlayerHandle);
	private native void stopService(long nPmPlayerHandle);
	private native void deactivate(long nPmPlayerHandle);
	
	private native int addNotification(long nPmPlayerHandle,String notifyName);
	private native void removeNotification(long nPmPlayerHandle,String notifyName,int notificationID);
	
	private native static long[] getPlaybackControllers(long nPmplayerHandle);
	
	private native void startScanBelongings(long nPmplayerHandle);
	private native void stopScanBelongings(long nPmplayerHandle);
	
	public static native boolean checkKey(String keyString);

	

	private static PMPlayerAndroid mPMPlayer = null;
	public AudioRenderHelper audioRender = null;
	/**
	 * Static and set only by the static block, so it holds the nativeInit result before any
	 * instance exists.
	 */
	private static long mPmPlayerHandle = -1;
	public enum BMServerAttribute
	{
		kPMS_SA_None(0),
		kPMS_SA_EmptyPassword(1);
		private int value;
	
	    /**
	     * Filled once after all the constants are built. forValue returns null for an unknown
	     * code, so forValue(2) gives null.
	     */
	    private static final HashMap<Integer, BMServerAttribute> typesByValue = new HashMap<Integer, BMServerAttribute>();
	    
	    static {
	        for (BMServerAttribute type : BMServerAttribute.values()) {
	            typesByValue.put(type.value, type);
	        }
	    }
		
		BMServerAttribute(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
		
		public static BMServerAttribute forValue(int value) {
	        return typesByValue.get(value);
	    }
	};

	static {
		// The libraries are loaded before nativeInit is called. A missing library throws
		// UnsatisfiedLinkError, which makes class initialisation fail.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("pmplayer");
		
		mPmPlayerHandle = nativeInit();
	}
}
