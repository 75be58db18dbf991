/*
 * Receives a notification's name and its data map on the uiHandler thread.
 */
package com.altavo.core;

import java.util.Hashtable;

public interface NotificationListener
{
	public void OnNotified(String notifyName,Hashtable<String,Object> notification);
}
