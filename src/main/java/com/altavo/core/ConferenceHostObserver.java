/*
 * Receives conference host status changes, each with a detail table and a completion event.
 */
package com.altavo.core;

import java.util.Hashtable;

public interface ConferenceHostObserver {

	public void OnStatusChange(int Status, Hashtable<String, Object> DetailInfo, PMSyncEvent eFinishEvent);	

}
