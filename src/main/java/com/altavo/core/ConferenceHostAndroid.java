/*
 * Bridges Java code to a native conference host through a lazily created singleton whose native
 * handle every later call passes on. Command copies a Hashtable into a native command data object
 * and sends it. Status changes and command notifications come back through the static trigger
 * methods. Each one packs its arguments into a table, posts a OneShotRunnable to the main looper
 * and calls doWait on a PMSyncEvent. The runnable unpacks the table and hands the event to the
 * registered observer or command listener, or calls doNotify itself when none is set.
 * GetConferenceHost must run first, so that the handle is no longer -1.
 */
package com.altavo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConferenceHostAndroid {

	/**
	 * Returns the native handle stored in mConferenceHostHandler and used by every other native
	 * call here.
	 */
	private native long initConferenceHost();

	private native long addObserver(long confHostHandle);

	private native int removeObserver(long confHostHandle, long obsHandle);

	private native boolean command(long confHostHandle, String command, long Input);

	private native long getJoinerCommandService(long ConferenceHostHandle, String ClientAddr);

	/**
	 * Each of these holds one slot, so a later AddObserver or Command call replaces the earlier
	 * listener.
	 */
	static ConferenceHostObserver mObserverListeners = null;
	static ConferenceHostCommand mCmdListeners = null;
	/**
	 * Set by AddObserver and read back by RemoveObserver; stays -1 until an observer is added.
	 */
	static long ObserverHandle = -1;

	static Hashtable<String, Integer> commandIDs = new Hashtable<String, Integer>();

	static ConferenceHostAndroid mConferenceHostManager = null;
	/**
	 * -1 until GetConferenceHost has called initConferenceHost.
	 */
	static long mConferenceHostHandler = -1;

	public static ConferenceHostAndroid GetConferenceHost() {
		// The instance and its native host are created only on the first call; later calls return
		// the same object.
		if (mConferenceHostManager == null) {
			mConferenceHostManager = new ConferenceHostAndroid();
			mConferenceHostHandler = mConferenceHostManager.initConferenceHost();

			Log.i("ConferenceHost", "[Andoird RX] InitConferenceHost okay...");
		}

		return mConferenceHostManager;
	}

	public static long GetConferenceHostHandle() {
		return mConferenceHostHandler;
	}

	public void AddObserver(ConferenceHostObserver listener) {
		mObserverListeners = listener;

		// Uses the handle from GetConferenceHost, so calling this first would pass -1.
		ObserverHandle = addObserver(mConferenceHostHandler);

	}

	/**
	 * Remove the observer that was created from `AddObserver` function.
	 * @param listener the instance that use for `AddObserver`
	 */
	public int RemoveObserver(ConferenceHostObserver listener) {
		// The listener argument is not read; removal uses the ObserverHandle from the latest
		// AddObserver call.
		return removeObserver(mConferenceHostHandler, ObserverHandle);
	}

	
	/**
	 * Issue a command to the host
	 * @param command the command name
	 * @param data Hashtable containing any data needed by the command
	 * @param cmdListener optional ConferenceHostCommand listener to receive command completion callback
	 * @return true/false, if the command is successfully issued to the host
	 */
	public boolean Command(String command, Hashtable<String, Object> data, ConferenceHostCommand cmdListener) {
		
		// A fresh native data object is built for each command.
		long dataobj = newCommandDataObject();

		// data must not be null, because keys() is called on it directly.
		for (Enumeration<String> keys = data.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			Object value = (Object) data.get(key);

			// Only Integer, String, Boolean, Double and Float values are copied, and any other
			// type is skipped. A Float is widened to double, so 1.5f is sent as 1.5.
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

		// Stored before the command is sent and kept whether or not it succeeds. A null here makes
		// runCommand answer notifications with doNotify alone.
		mCmdListeners = cmdListener;

		boolean bResult = command(mConferenceHostHandler, command, dataobj);

		return bResult;
	}

	
	/**
	 * Get the CommandService Handle for Joiner.
	 * @param ClientAddr Address of the Joiner as appeared in OnStatusChange notifications
	 * @return a CommandServiceAndroid for the joiner
	 */
	public CommandServiceAndroid GetJoinerCommandService(String ClientAddr) {

		// The CommandServiceAndroid constructor writes this handle into a static field, so every
		// instance then issues commands through the most recently obtained joiner handle.
		long handle = getJoinerCommandService(mConferenceHostHandler, ClientAddr);

		// Creates the command service Android.
		CommandServiceAndroid commandService = new CommandServiceAndroid(handle);

		return commandService;
	}

	/**
	 * You should never call this function. It's for internal use.
	 */
	public static void triggerStatusChange(int Status, Object DetailInfo) {

		PMSyncEvent CallFinishedEvent = new PMSyncEvent();

		Hashtable<String, Object> OneShotTable = new Hashtable<String, Object>();
		// The __type tag selects the case in OneShotRunnable.run; status changes use 0 and command
		// notifications use 1.
		OneShotTable.put("__type", 0); // 0: status change
		OneShotTable.put("__status", Status);
		OneShotTable.put("__detail", DetailInfo);
		OneShotTable.put("__event", CallFinishedEvent);
		OneShotRunnable task = new OneShotRunnable(OneShotTable);

		// The listener runs on the main thread, while the native caller waits on the event until
		// the dispatch path calls doNotify.
		mainHandler.post(task);
		CallFinishedEvent.doWait();
	}

	/**
	 * You should never call this function. It's for internal use.
	 */
	public static void triggerCommand(String cmdName, Object inData, Object outData) {

		PMSyncEvent CallFinishedEvent = new PMSyncEvent();

		Hashtable<String, Object> OneShotTable = new Hashtable<String, Object>();
		OneShotTable.put("__type", 1); // command notification
		OneShotTable.put("__commandName", cmdName);
		OneShotTable.put("__inData", inData);
		OneShotTable.put("__outData", outData);
		OneShotTable.put("__event", CallFinishedEvent);
		OneShotRunnable task = new OneShotRunnable(OneShotTable);

		mainHandler.post(task);
		CallFinishedEvent.doWait();
	}

	static Handler mainHandler = new Handler(Looper.getMainLooper()); // a main
																		// handler

	public static class OneShotRunnable implements Runnable {
		Object mObj;

		OneShotRunnable(Object obj) {
			this.mObj = obj;
		}

		public void run() {
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> oneShot = (Hashtable<String, Object>) mObj;
			// Each key is read and then removed, so the table is empty once it has been
			// dispatched.
			int type = (Integer) oneShot.get("__type");
			oneShot.remove("__type");

			switch (type) {
			case 0:
				// status change
				int status = (Integer) oneShot.get("__status");
				oneShot.remove("__status");
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> detail = (Hashtable<String, Object>) oneShot.get("__detail");
				oneShot.remove("__detail");
				PMSyncEvent event = (PMSyncEvent) oneShot.get("__event");
				oneShot.remove("__event");

				runStatusChange(status, detail, event);

				break;

			case 1:
				// command notification
				String commandName = (String) oneShot.get("__commandName");
				oneShot.remove("__commandName");
				
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> inData = (Hashtable<String, Object>) oneShot.get("__inData");
				oneShot.remove("__inData");
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> outData = (Hashtable<String, Object>) oneShot.get("__outData");
				oneShot.remove("__outData");
				PMSyncEvent syncEvent = (PMSyncEvent) oneShot.get("__event");
				oneShot.remove("__event");

				runCommand(commandName, inData, outData, syncEvent);

				break;
			}
		}
	}

	static void runStatusChange(int Status, Hashtable<String, Object> DetailInfoTable, PMSyncEvent eFinishEvent) {
		// With no observer, the event is notified here so that the waiting triggerStatusChange
		// caller can continue.
		if (mObserverListeners != null)
			mObserverListeners.OnStatusChange(Status, DetailInfoTable, eFinishEvent);
		else
			eFinishEvent.doNotify();
	}

	static void runCommand(String CommandName, Hashtable<String, Object> InputDataTable, Hashtable<String, Object> ResponseDataTable, PMSyncEvent eFinishEvent) {
		// The listener receives the event and is left to signal it, so a listener must end each
		// call with doNotify.
		if (mCmdListeners != null)
			mCmdListeners.OnCommand(CommandName, InputDataTable, ResponseDataTable, eFinishEvent);
		else
			eFinishEvent.doNotify();
	}

	/**
	 * These are static because Command fills the data object before any host handle is involved.
	 */
	private static native long newCommandDataObject();

	private static native boolean addCommandDataObjectIntItem(long commandserviceHandle, String Name, int Value);

	private static native boolean addCommandDataObjectBoolItem(long commandserviceHandle, String Name, boolean Value);

	private static native boolean addCommandDataObjectDoubleItem(long commandserviceHandle, String Name, double Value);

	private static native boolean addCommandDataObjectStrItem(long commandserviceHandle, String Name, String Value);

}
