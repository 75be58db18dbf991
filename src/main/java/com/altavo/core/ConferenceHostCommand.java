/*
 * Implemented by clients to handle command notifications that the conference host forwards on the
 * main thread.
 */
package com.altavo.core;

import java.util.Hashtable;

public interface ConferenceHostCommand {

	public void OnCommand(String commandName, Hashtable<String, Object> inData, Hashtable<String, Object> outData, PMSyncEvent eFinishEvent);	

}
