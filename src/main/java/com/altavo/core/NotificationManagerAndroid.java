/*
 * Keeps one Java listener per notification name and pushes Java data out to native code.
 * addListener registers the name with the player and stores the listener and the returned ID only
 * when the ID is nonzero; removeListener undoes both. Native code calls trigger, which tags the
 * map with "__notifyName" and sends it to uiHandler. handleMessage strips the tag and
 * runNotification calls the listener stored under that name, if there is one. A second addListener
 * for the same name replaces the first listener and ID.
 */
package com.altavo.core;

import android.os.Handler;
import android.os.Message;

import java.util.Enumeration;
import java.util.Hashtable;

public class NotificationManagerAndroid {
	
	int mNotificationManagerHandler = -1;
	
	public static void addListener(String notifyName,NotificationListener listener)
	{
		int notificationID = PMPlayerAndroid.getPMPlayer().AddNotification(notifyName);
		// An ID of 0 counts as failure, and nothing is stored in that case.
		if(notificationID != 0)
		{
			listeners.put(notifyName, listener);
			notificationIds.put(notifyName, notificationID);
		}
	}
	
	/**
	 * Unregisters the name with the native side and drops its Java listener and ID.
	 */
	public static void removeListener(String notifyName)
	{
		if(notificationIds.containsKey(notifyName))
		{
			// The ID stored by addListener is handed back so native code can match the
			// registration.
			PMPlayerAndroid.getPMPlayer().RemoveNotification(notifyName,notificationIds.get(notifyName));
			listeners.remove(notifyName);
			notificationIds.remove(notifyName);
		}
	}
	
	public static boolean postNotification(String notifyName,Hashtable<String,Object> notificationData)
	{
		long dataobj = newNotificationDataObject();
		Enumeration<String> keys =  notificationData.keys();
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement();
			Object value = notificationData.get(key);
			// Same conversion as JobAndroid.RaiseEvent: only the five listed types are copied, a
			// Float is widened to double, and other types are skipped.
			if(value instanceof Integer )
				addNotificationDataObjectIntItem(dataobj, key, (Integer)value);
			else if(value instanceof String )
				addNotificationDataObjectStrItem(dataobj, key, (String)value);
			else if(value instanceof Boolean )
				addNotificationDataObjectBoolItem(dataobj, key, (Boolean)value);
			else if(value instanceof Double )
				addNotificationDataObjectDoubleItem(dataobj, key, (Double)value);
			else if(value instanceof Float )
				addNotificationDataObjectDoubleItem(dataobj, key, (Float)value);
		}
		
		triggerPostNotification(notifyName,dataobj);
		// Always true, because triggerPostNotification returns nothing to check.
		return true;
	}
	
	static void runNotification(String notifyName,Hashtable<String,Object> notification)
	{
		if(listeners.containsKey(notifyName))
		{
			NotificationListener listener = listeners.get(notifyName);
			listener.OnNotified(notifyName,notification);
		}
	}
	
	public static void trigger(String notifyName,Object notification)
	{
		// The caller's map is changed in place. A data key named "__notifyName" would be
		// overwritten here and then removed before the listener sees the data.
		Hashtable<String,Object> data = (Hashtable<String,Object> )notification;
		data.put("__notifyName", notifyName);
	    Message msg = uiHandler.obtainMessage();
	    msg.obj = notification;
	    uiHandler.sendMessage(msg);
	}
	
	public static native long newNotificationDataObject();
	public static native boolean addNotificationDataObjectIntItem(long dataObject, String key, int value);
	public static native boolean addNotificationDataObjectBoolItem(long dataObject, String key, boolean value);
	public static native boolean addNotificationDataObjectDoubleItem(long dataObject, String key, double value);
	public static native boolean addNotificationDataObjectStrItem(long dataObject, String key, String value);
	static native void triggerPostNotification(String notifyName,long data);
	
	static Hashtable<String, NotificationListener> listeners = new Hashtable<String, NotificationListener>();
	static Hashtable<String, Integer> notificationIds = new Hashtable<String, Integer>();
	
	/**
	 * The no-argument Handler binds to the looper of the thread that first initialises this class,
	 * and it throws if that thread has no looper.
	 */
	static Handler uiHandler = new Handler() 
	{
	    public void handleMessage(Message msg) 
	    { 
	    	Hashtable<String,Object> data = (Hashtable<String,Object>)msg.obj;
			String notifyName = (String) data.get("__notifyName");
			data.remove("__notifyName");
			runNotification(notifyName,data);
	    } 
	};
}
