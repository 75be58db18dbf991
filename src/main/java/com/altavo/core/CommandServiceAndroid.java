package com.altavo.core;

import android.os.Handler;
import android.os.Looper;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Java side of a native command service. The handle and the listener table are static, so every
 * instance shares the most recent handle and one set of listeners.
 */
public class CommandServiceAndroid {
	
	static long mCommandServiceHandler = -1;
	static Handler mainHandler = new Handler(Looper.getMainLooper()); // a main
																		// handler

	public CommandServiceAndroid(long handle) {
		// Overwrites the shared static handle, so an instance built earlier will issue commands
		// through the newest handle.
		mCommandServiceHandler = handle;
	}

	/**
	 * Keyed by command name: a later listener for the same name replaces the earlier one, and
	 * entries are never removed here.
	 */
	static Hashtable<String, CommandListener> listeners = new Hashtable<String, CommandListener>();

	
	/**
	 * Issue a command to the service attached to this proxy, with optional data, and an optional listener if a callback is expected
	 * @param commandName the command name
	 * @param data Hashtable containing any data needed by the command
	 * @param listener optional CommandListener to receive command completion callback
	 */
	public boolean IssueCommand(String commandName, Hashtable<String, Object> data, CommandListener listener) {
		
		// Values of any type other than Integer, String, Boolean, Double or Float are skipped
		// without notice. A null data table sends the command with no data.
		long dataobj = newCommandDataObject();

		if (data != null)
		for (Enumeration<String> keys = data.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			Object value = (Object) data.get(key);

			if (value instanceof Integer)
				addCommandDataObjectIntItem(dataobj, key, (Integer) value);
			else if (value instanceof String)
				addCommandDataObjectStrItem(dataobj, key, (String) value);
			else if (value instanceof Boolean)
				addCommandDataObjectBoolItem(dataobj, key, (Boolean) value);
			else if (value instanceof Double)
				addCommandDataObjectDoubleItem(dataobj, key, (Double) value);
			else if (value instanceof Float)
				addCommandDataObjectDoubleItem(dataobj, key, (Float) value);
		}
		
		boolean bResult = issueCommand(mCommandServiceHandler, commandName, dataobj);
		
		// A listener is registered only after the native call reports success, so a failed command
		// leaves no callback behind.
		if (bResult && listener != null)
			listeners.put(commandName, listener);
		
		return bResult;
	}

	
	/**
	 * You should never call this function. It's for internal use.
	 */
	public static void triggerCommand(String  commandName, Object inData, Object outData) {

		// Runs on the native calling thread, which blocks until the listener notifies the event.
		// Calling it from the main thread would deadlock, because the posted task could never run.
		PMSyncEvent CallFinishedEvent = new PMSyncEvent();

		Hashtable<String, Object> OneShotTable = new Hashtable<String, Object>();
		OneShotTable.put("__commandName", commandName);
		OneShotTable.put("__inData", inData);
		OneShotTable.put("__outData", outData);
		OneShotTable.put("__event", CallFinishedEvent);
		OneShotRunnable task = new OneShotRunnable(OneShotTable);
		
		mainHandler.post(task);
		CallFinishedEvent.doWait();
	}

	public static class OneShotRunnable implements Runnable {
		Object mObj;

		OneShotRunnable(Object obj) {
			this.mObj = obj;
		}

		public void run() {
			// Every entry is removed once it has been read, so each table is meant to be consumed
			// by a single run.
			Hashtable<String, Object> oneShot = (Hashtable<String, Object>) mObj;
			String commandName = (String) oneShot.get("__commandName");
			oneShot.remove("__commandName");
			
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> inData = (Hashtable<String, Object>) oneShot.get("__inData");
			oneShot.remove("__inData");
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> outData = (Hashtable<String, Object>) oneShot.get("__outData");
			oneShot.remove("__outData");
			PMSyncEvent event = (PMSyncEvent) oneShot.get("__event");
			oneShot.remove("__event");

			runCommand(commandName, inData, outData, event);
		}
	}

	static void runCommand(String commandName, Hashtable<String, Object> inData, Hashtable<String, Object> outData, PMSyncEvent eFinishEvent) {
		// With no listener for the name, the event is notified at once so that the waiting native
		// thread is released.
		if (listeners.containsKey(commandName))
		{
			CommandListener listener = listeners.get(commandName);
			listener.OnCommand(commandName, inData, outData, eFinishEvent);
		}
		else {
			eFinishEvent.doNotify();
		}
	}

	private static native long newCommandDataObject();

	private native boolean issueCommand(long CommandServiceHandle, String command, long Input);

	private static native boolean addCommandDataObjectIntItem(long commandserviceHandle, String Name, int Value);

	private static native boolean addCommandDataObjectBoolItem(long commandserviceHandle, String Name, boolean Value);

	private static native boolean addCommandDataObjectStrItem(long commandserviceHandle, String Name, String Value);

	private static native boolean addCommandDataObjectDoubleItem(long commandserviceHandle, String Name, double Value);

}
