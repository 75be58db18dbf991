/*
 * Callback through which a command's registered listeners receive each dispatched call.
 */
package com.altavo.core;

import java.util.Hashtable;

public interface CommandListener {

	public void OnCommand(String command, Hashtable<String, Object> indata, Hashtable<String, Object> outdata, PMSyncEvent event);
}
