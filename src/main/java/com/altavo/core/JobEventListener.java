package com.altavo.core;

import java.util.Hashtable;

/**
 * Receives named job events with separate input and output maps.
 */
public interface JobEventListener
{
	public void OnJobEvent(String eventName,Hashtable<String,Object> InData,Hashtable<String,Object> OutData);
}
