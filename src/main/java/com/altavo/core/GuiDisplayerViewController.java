package com.altavo.core;

import java.util.Hashtable;

/**
 * Callbacks from the display view manager, invoked on the main thread for acquire and release.
 */
public interface GuiDisplayerViewController {
	/*
	 * Change the client display mode
	 */
	boolean ChangeDisplayMode (int newModeId);

	/* 
	 * Called by dvm when DisplayView is updated 
	 */
	boolean ChangeAppearance (int nViewId, Hashtable<String, Object> inSettingData);

	/*
	 * Acquire the display view.
	 * Returns:
	 * Success/Failure
	 */
	boolean AcquireDisplayView (int viewId, PMSyncEvent CallFinishedEvent);

	/*
	 * Release the display view
	 */
	void ReleaseDisplayView (int viewId, PMSyncEvent CallFinishedEvent);
}
