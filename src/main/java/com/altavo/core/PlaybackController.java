/*
 * Sends commands to a native playback controller and hands the engine's callbacks to Java
 * listeners on the thread that owns uiHandler. command copies a Hashtable into a native data
 * object and sends it through the shared static handle. The four trigger methods wrap their
 * arguments in a Hashtable tagged with "__type" 0 to 3, and handleMessage unpacks that table and
 * calls the matching run method. Command listeners are keyed by command name, while the one GUI
 * listener is stored under the key "0". canFeatureStartTrigger blocks its caller on a PMSyncEvent
 * until the handler has written the answer back into the same table.
 */
package com.altavo.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Bridges a native playback controller to Java listeners. The listener tables are static and
 * shared; each instance keeps its own native handle.
 */
public class PlaybackController {
	/**
	 * Holds -1 until the first constructor call, and static command passes whatever value it holds
	 * at that moment.
	 */
	static long mPbcHandler = -1;
	long mHandle;
	/**
	 * Keyed by command name, so a later successful command with the same name replaces the earlier
	 * listener and id.
	 */
	static Hashtable<String, PbcCommandListener> cmdListeners = new Hashtable<String,PbcCommandListener>();
	static Hashtable<String, PbcGuiListener> guiListeners = new Hashtable<String,PbcGuiListener>();
	static Hashtable<String, Integer> cmdPbcIds = new Hashtable<String,Integer>();
	static Hashtable<String, Integer> guiPbcIds = new Hashtable<String,Integer>();
	
	PlaybackController(long nHandler)
	{
	  // The shared static handle follows the most recently constructed instance and serves the
	  // static command; SetGUIDelegate and GetHandle use this instance's own handle.
	  mPbcHandler = nHandler;
	  mHandle = nHandler;
	}
	
	/**
	 * Each entry is copied by its runtime type: a Float is widened and stored as a double item,
	 * and values of any other type are skipped. The listener is registered only when the native
	 * call returns a nonzero id, so a zero result leaves any earlier listener for that name in
	 * place.
	 */
	public static void command(String commandName, Hashtable<String, Object> Data,PbcCommandListener listener)
	{
		
		long dataobj = PlaybackController.newPbcDataObject();
		Enumeration<String> keys = Data.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			Object value = Data.get(key);
			if(value instanceof Integer){
				PlaybackController.addPbcDataObjectIntItem(dataobj, key, (Integer)value);
			}
			else if(value instanceof String){
				PlaybackController.addPbcDataObjectStrItem(dataobj, key, (String)value);
			}
			else if(value instanceof Boolean){
				PlaybackController.addPbcDataObjectBoolItem(dataobj, key, (Boolean)value);
			}
			else if(value instanceof Double){
				PlaybackController.addPbcDataObjectDoubleItem(dataobj, key, (Double)value);
			}
			else if(value instanceof Float){
				PlaybackController.addPbcDataObjectDoubleItem(dataobj, key, (Float)value);
			}
		}
		int commandID = PlaybackController.command(mPbcHandler, commandName, dataobj);	
		if(commandID != 0){
			cmdListeners.put(commandName, listener);
			cmdPbcIds.put(commandName, commandID);
		}
	}

	public void SetGUIDelegate(PbcGuiListener listener)
	{
		// Only one GUI listener is kept: each successful call overwrites the "0" entry, and a zero
		// id keeps the previous one.
		int guiId = setGUIDelegate(mHandle);
		if(guiId != 0){
			guiListeners.put("0", listener);
			guiPbcIds.put("0", guiId);
		}
	}

	public int GetHandle() 
	{
		return PlaybackController.getHandle(mHandle);
	}
	
	/**
	 * Posts to uiHandler, so the listener runs on the looper thread that loaded this class (the
	 * main thread), not on the engine thread that invoked this trigger.
	 */
	public static void trigger(String commandName,Object inData, Object outData) 
	{
		Hashtable<String,Object> msg = new Hashtable<String,Object>();
		msg.put("__type", 0);
		msg.put("__commandName", commandName);
		msg.put("__inData",inData);
		msg.put("__outData",outData);
		
		Message m = uiHandler.obtainMessage();
		m.obj = msg;
		uiHandler.sendMessage(m);
	}

	/**
	 * Returns the GUI listener's CanFeatureStart answer, or true with no listener. Off the main
	 * thread it waits until the listener has answered there.
	 */
	public static boolean canFeatureStartTrigger(String featureName) 
	{
		// On the handler's own looper, posting and waiting would deadlock, because the message
		// could not run until this call returned, so the listener is called directly.
		if (Looper.myLooper() == uiHandler.getLooper())
			return PlaybackController.runCanFeatureStart(featureName);
		PMSyncEvent CallFinishedEvent = new PMSyncEvent();
		Hashtable<String,Object> msg = new Hashtable<String,Object>();
		msg.put("__type", 1);
		msg.put("__featureName", featureName);
		msg.put("__event", CallFinishedEvent);
		
		Message m = uiHandler.obtainMessage();
		m.obj = msg;
		uiHandler.sendMessage(m);
		// The handler's case 1 stores "__canStart" in this same msg table before notifying, which
		// is why the answer is read from msg after the wait.
		CallFinishedEvent.doWait();
		return (Boolean)msg.get("__canStart");
	}
	
	public static void featureStatusChangedTrigger(Object infoData,String featureName,long featureHandle,int state){
		Hashtable<String,Object> msg = new Hashtable<String,Object>();
		msg.put("__type", 2);
		msg.put("__featureName",featureName );
		// featureHandle is boxed as a Long and state as an Integer, and case 2 casts them back to
		// exactly those types.
		msg.put("__featureHandle",featureHandle );
		msg.put("__state",state );
		msg.put("__infoData", infoData);
		
		Message m = uiHandler.obtainMessage();
		m.obj = msg;
		uiHandler.sendMessage(m);
		
		
	}
	
	public static void pbcStatusChangedTrigger(long pbcHandle, int state, Object infoData	){
		Hashtable<String,Object> msg = new Hashtable<String,Object>();
		msg.put("__type", 3);
		msg.put("__pbcHandle",pbcHandle );
		msg.put("__state",state );
		msg.put("__infoData", infoData);
		
		Message m = uiHandler.obtainMessage();
		m.obj = msg;
		uiHandler.sendMessage(m);
	}
	
    /**
     * Created without an explicit Looper, so it binds to the looper of the thread running the
     * static initializer. Unpacked keys are removed as they are read, but case 1 leaves "__event"
     * and "__canStart", because the waiting caller reads the table afterward.
     */
    static Handler uiHandler = new Handler() { 
        public void handleMessage(Message msg) 
        {
        	@SuppressWarnings("unchecked")
			Hashtable<String,Object> ret = (Hashtable<String,Object>)msg.obj;
			int type = (Integer)ret.get("__type");
			
			switch (type) 
			{
			case 0:
						String commandName = (String)ret.get("__commandName");
						ret.remove("__commandName");
						@SuppressWarnings("unchecked")
						Hashtable<String,Object> inData = (Hashtable<String,Object>)ret.get("__inData");
						ret.remove("__inData");
						@SuppressWarnings("unchecked")
						Hashtable<String,Object> outData = (Hashtable<String,Object>)ret.get("__outData");
						ret.remove("__outData");
						PlaybackController.runCommand(commandName,inData, outData);
						break;
			case 1:
						String featureName = (String)ret.get("__featureName");
						ret.remove("__featureName");
						// The answer is stored before doNotify, so the woken caller always finds
						// "__canStart" set.
						ret.put("__canStart", PlaybackController.runCanFeatureStart(featureName));
						((PMSyncEvent)ret.get("__event")).doNotify();
						break;
			case 2:
						String feature = (String)ret.get("__featureName");
						ret.remove("__featureName");
						long featureHandle = (Long)ret.get("__featureHandle");
						ret.remove("__featureHandle");
						int nState = (Integer)ret.get("__state");
						ret.remove("__state");
						@SuppressWarnings("unchecked")
						Hashtable<String,Object> infoData = (Hashtable<String,Object>)ret.get("__infoData");
						ret.remove("__infoData");
						PlaybackController.runFeatureStatusChanged(feature,featureHandle,nState,infoData);
						break;
			case 3:
						long pbcHandle = (Long)ret.get("__pbcHandle");
						ret.remove("__pbcHandle");
						int pstate = (Integer)ret.get("__state");
						ret.remove("__state");
						@SuppressWarnings("unchecked")
						Hashtable<String,Object> pinfoData = (Hashtable<String,Object>)ret.get("__infoData");
						ret.remove("__infoData");
						PlaybackController.runPBCStatusChanged(pbcHandle,pstate,pinfoData);
						break;
			default:
						break;
			} 
        } 
    }; 

	
	/* Native methods */
	public native static long newPbcDataObject();
	public native static boolean addPbcDataObjectIntItem(long obj,String key, int value);
	public native static boolean addPbcDataObjectBoolItem(long obj,String key, boolean value);
	public native static boolean addPbcDataObjectDoubleItem(long obj,String key, double value);
	public native static boolean addPbcDataObjectStrItem(long obj,String key, String value);
	static native int command(long handler,String commandName,long data);
	static native int setGUIDelegate(long handler);
	static native int getHandle(long handler);


	/**
	 * A command with no registered listener is dropped without any error.
	 */
	static void runCommand(String commandName, Hashtable<String,Object> inData, Hashtable<String,Object> outData)
	{
		if(cmdListeners.containsKey(commandName)){
			PbcCommandListener listener = cmdListeners.get(commandName);
			listener.OnPbcCommand(commandName, inData, outData);
		}
	}

	static boolean runCanFeatureStart(String featureName)
	{
		if(guiListeners.containsKey("0")){
			PbcGuiListener listener = guiListeners.get("0");
			return listener.CanFeatureStart(featureName);
		}
		// With no GUI listener, every feature is allowed to start.
		return true;
	}
	
	static void runFeatureStatusChanged(String featureName,long featureHandle, int state,Hashtable<String, Object> infoData) 
	{
		if(guiListeners.containsKey("0")){
			PbcGuiListener listener = guiListeners.get("0");
			listener.OnFeatureStatusChanged(featureName,featureHandle,state,infoData);
		}
		
	}

	static void runPBCStatusChanged(long pbcHandle, int state,Hashtable<String, Object> infoData) 
	{
		if(guiListeners.containsKey("0")){
			PbcGuiListener listener = guiListeners.get("0");
			listener.OnPBCStatusChanged(pbcHandle,state,infoData);
		}
		
	}

	
}
