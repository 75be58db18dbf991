/*
 * Bridges a native display view manager to one Java GUI controller. A lazily created instance gets
 * a native handle from the player's handle, then passes mode changes and key–value view settings
 * down through JNI calls. The static trigger methods send display mode, appearance, acquire and
 * release requests to the controller stored under key "0". Acquire and release run on the Android
 * main thread and block the calling thread until the controller, or the fallback used when none is
 * registered, signals the PMSyncEvent.
 */
package com.altavo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class DisplayViewManagerAndroid {

	/**
	 * Becomes true once a registration succeeds; after that, later calls replace the controller
	 * even if the native call returns 0.
	 */
	private static boolean bHasSetting = false;
	/**
	 * Only key "0" is ever used, so at most one controller is held and a later registration
	 * replaces the earlier one.
	 */
	static Hashtable<String, GuiDisplayerViewController> controllers = new Hashtable<String, GuiDisplayerViewController>();

	/**
	 * Lets background callers run acquire and release work on the UI thread.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper()); // This is your main looper

	private static DisplayViewManagerAndroid mDisplayViewManager = null;
	/**
	 * Native manager handle; it stays -1 until InitDisplayViewManager stores the value returned by
	 * the native initializer.
	 */
	long mDvmHandler = -1;

	DisplayViewManagerAndroid() {
	}

	/**
	 * Creates the instance on the first call and initializes it with the player's native handle,
	 * so PMPlayerAndroid must be usable before this is first called.
	 */
	public static DisplayViewManagerAndroid getDisplayViewManager() {
		// Create the display view manager only once
		if (mDisplayViewManager == null) {
			mDisplayViewManager = new DisplayViewManagerAndroid();

			/* Initial Display View Manager */
			mDisplayViewManager.InitDisplayViewManager(PMPlayerAndroid.getPMPlayer().getPmPlayerHandler());
			Log.i("DisplayViewManager", "[Andoird RX] getDisplayViewManager okay...");
		}

		return mDisplayViewManager;
	}

	/**
	 * The native registration runs on every call, but its result only matters for the first one.
	 * If it returns 0 before any success, the controller is not stored, and the run methods then
	 * drop requests or signal the event themselves.
	 */
	public void SetDisplayViewController(GuiDisplayerViewController controller) {
		int controllerId = setDisplayViewController(mDvmHandler);
		if (controllerId != 0 && bHasSetting == false) {
			bHasSetting = true;
			controllers.put("0", controller);
		} else if (bHasSetting == true) {
			controllers.put("0", controller);
		}
	}

	public void SetDisplayMode(int nMode) {
		setDisplayMode(mDvmHandler, nMode);
	}

	/**
	 * Copies each entry into a new native data object according to its runtime type, then hands
	 * that object to the native manager. Float values are widened to double and IntPtr contributes
	 * its handle. Values of any other type are skipped without error, and an empty table still
	 * creates an object and sends it.
	 */
	public boolean SetDisplayViews(Hashtable<String, Object> data) {
		boolean bOK = false;
		long dataobj = this.newDvmDataObject();
		Enumeration<String> keys = data.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Object value = data.get(key);
			if (value instanceof Integer) {
				this.addDvmDataObjectIntItem(dataobj, key, (Integer)value);
			} else if (value instanceof String) {
				this.addDvmDataObjectStrItem(dataobj, key, (String)value);
			} else if (value instanceof Boolean) {
				this.addDvmDataObjectBoolItem(dataobj, key, (Boolean)value);
			} else if (value instanceof Double) {
				this.addDvmDataObjectDoubleItem(dataobj, key, (Double)value);
			} else if (value instanceof Float) {
				this.addDvmDataObjectDoubleItem(dataobj, key, (Float)value);
			} else if (value instanceof IntPtr) {
				this.addDvmDataObjectPtrItem(dataobj, key, ((IntPtr)value).handle);
			}
		}
		bOK = this.setDisplayViews(mDvmHandler, dataobj);
		return bOK;
	}

	public void InitDisplayViewManager(long nPmPlayerHandler) {
		mDvmHandler = initDisplayViewManager(nPmPlayerHandler);
	}

	/*
	 * Trigger callback function in GuiDisplayerViewController
	 */
	public static void triggerChangeDisplayMode(int newModeId) {
		runChangeDisplayMode(newModeId);
	}

	public static void triggerChangeAppearance(int newViewId,
			Object inSettingData) {
		// The setting data must be a Hashtable of String to Object, or this cast throws
		// ClassCastException.
		runChangeAppearance(newViewId, (Hashtable<String, Object>)inSettingData);
	}

	public static void triggerAcquireDisplayView(int newViewId) {
		Log.i("DisplayViewManager", "[Andoird RX] triggerAcquireDisplayView...");
		// Run directly on the main thread, otherwise post to it and wait
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			PMSyncEvent CallFinishedEvent = new PMSyncEvent();
			runAcquireDisplayView(newViewId, CallFinishedEvent);
		} else {
			PMSyncEvent CallFinishedEvent = new PMSyncEvent();
			
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			table.put("__type", 0);
			table.put("__viewId", newViewId);
			table.put("__event", CallFinishedEvent);
			OneShotRunnable task = new OneShotRunnable(table);
			
			// Placed at the front of the queue so acquire runs before main-thread work that is
			// already pending; the caller then waits for the event to be signalled.
			mainHandler.postAtFrontOfQueue(task);
			CallFinishedEvent.doWait();
		}
	}

	public static void triggerReleaseDisplayView(int newViewId) {
		Log.i("DisplayViewManager",
				"[Andoird RX] triggerReleaseDisplayView...");
		// Run directly on the main thread, otherwise post to it and wait
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			PMSyncEvent CallFinishedEvent = new PMSyncEvent();
			runReleaseDisplayView(newViewId, CallFinishedEvent);
		} else {

			PMSyncEvent CallFinishedEvent = new PMSyncEvent();
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			table.put("__type", 1);
			table.put("__viewId", newViewId);
			table.put("__event", CallFinishedEvent);
			OneShotRunnable task = new OneShotRunnable(table);
			
			// Blocks until the controller signals the event; with no controller registered,
			// runReleaseDisplayView signals it.
			mainHandler.post(task);
			CallFinishedEvent.doWait();
		}
	}

	/*
	 * Trigger callback function in GuiDisplayerViewController
	 */
	static void runChangeDisplayMode(int newModeId) {
		// With no controller registered, mode changes are dropped silently.
		if (controllers.get("0") != null) {
			GuiDisplayerViewController listener = controllers.get("0");
			listener.ChangeDisplayMode(newModeId);
		}
	}

	static void runChangeAppearance(int viewId,
			Hashtable<String, Object> inSettingData) {
		if (controllers.get("0") != null) {
			GuiDisplayerViewController listener = controllers.get("0");
			listener.ChangeAppearance(viewId, inSettingData);
		}
	}

	static void runAcquireDisplayView(int viewId, PMSyncEvent eFinishEvent) {
		if (controllers.get("0") != null) {
			GuiDisplayerViewController listener = controllers.get("0");
			listener.AcquireDisplayView(viewId, eFinishEvent);
		} else {
			// Signals the event so a background caller waiting in triggerAcquireDisplayView is
			// released even without a controller.
			eFinishEvent.doNotify();
		}
	}

	/**
	 * As with acquire, the event is signalled here when no controller is registered.
	 */
	static void runReleaseDisplayView(int viewId, PMSyncEvent eFinishEvent) {
		Log.i("DisplayViewManager", "[Andoird RX] runReleaseDisplayView...");
		if (controllers.get("0") != null) {
			GuiDisplayerViewController listener = controllers.get("0");
			listener.ReleaseDisplayView(viewId, eFinishEvent);
		} else {
			eFinishEvent.doNotify();
		}
	}

	// JNI interface
	public static native long initDisplayViewManager(long hPmPlayerHandle);

	// Register the GUI controller with the native display view manager
	static native int setDisplayViewController(long dvmHandle);
	
	// Change display view mode
	static native int setDisplayMode(long dvmHandle, int nMode);
	
	// Assign gui displayer views to the native display view manager
	static native boolean setDisplayViews(long dvmHandle, long guiDisplayViews);
	
	static native boolean addDvmDataObjectIntItem(long dataObj, String key, int value);
	static native boolean addDvmDataObjectStrItem(long dataObj, String key, String value);
	static native boolean addDvmDataObjectBoolItem(long dataObj, String key, boolean value);
	static native boolean addDvmDataObjectDoubleItem(long dataObj, String key, double value);
	static native boolean addDvmDataObjectPtrItem(long dataObj, String key, int ptr);
	static native long newDvmDataObject();

	public static class OneShotRunnable implements Runnable {
		Object mObj;

		/**
		 * Takes the table built by a trigger method, which carries "__type", "__viewId" and
		 * "__event".
		 */
		OneShotRunnable(Object obj) { mObj = obj; }

		public void run() {

			@SuppressWarnings("unchecked")
			Hashtable<String, Object> data = (Hashtable<String, Object>)mObj;

			// Type 0 goes to acquire and type 1 to release; any other value removes "__type" and
			// does nothing else.
			int type = (Integer)data.get("__type");
			int viewId;
			PMSyncEvent event;
			data.remove("__type");
			switch (type) {
			case 0:
				viewId = (Integer)data.get("__viewId");
				data.remove("__viewId");
				event = (PMSyncEvent)data.get("__event");
				data.remove("__event");
				runAcquireDisplayView(viewId, event);
				break;
			case 1:
				viewId = (Integer)data.get("__viewId");
				data.remove("__viewId");
				event = (PMSyncEvent)data.get("__event");
				data.remove("__event");
				runReleaseDisplayView(viewId, event);
				break;
			}
		}
	}
}
