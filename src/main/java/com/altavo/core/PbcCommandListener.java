/*
 * Callback for a named Pbc command, given an input map and an output map.
 */
package com.altavo.core;

import java.util.Hashtable;

public interface PbcCommandListener
{
	public void OnPbcCommand(String commandName,Hashtable<String,Object> InData,Hashtable<String,Object> OutData);
}
