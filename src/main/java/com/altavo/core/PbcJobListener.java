/*
 * Callback for a named Pbc job event, given an input map and an output map.
 */
package com.altavo.core;

import java.util.Hashtable;

public interface PbcJobListener
{
	public void OnPbcJobEvent(String eventName,Hashtable<String,Object> InData,Hashtable<String,Object> OutData);
}
