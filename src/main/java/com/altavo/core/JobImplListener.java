package com.altavo.core;

import java.util.Hashtable;

/**
 * Job behaviour supplied by the app; JobAndroid calls it on the main thread.
 */
public interface JobImplListener {
	public void DoJob(Hashtable<String,Object> JobParameters);
	public void OnControl(Hashtable<String,Object> InData,Hashtable<String,Object> OutData);
	public void OnTimeOut(int cms);
}
