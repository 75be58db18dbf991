/*
 * Wraps a native job handle so Java code can read the job's name, set its timeout and raise events
 * into native code as a flat key/value map. Native code calls the static trigger methods from any
 * thread. Each one packs its arguments into a Hashtable tagged with a numeric "__type" and posts a
 * OneShotRunnable to the main looper. The runnable unpacks the map and calls the one static
 * JobImplListener. The listener is static and the triggers carry no job handle, so the listener
 * set by the last SetJobImpl call receives the callbacks for every job.
 */
package com.altavo.core;

import android.os.Handler;
import android.os.Looper;

import java.util.Enumeration;
import java.util.Hashtable;

public class JobAndroid {
	/**
	 * Shared by all instances and null until SetJobImpl runs; while it is null, the run methods
	 * drop callbacks without notice.
	 */
	static JobImplListener mImplListener;
	public String GetJobName()
	{
		return getJobName(mJobHandle);
	}
	
	public void SetJobImpl(JobImplListener listener)
	{
		// Stored before setJobImpl, so the listener is already in place when native code is told
		// to start delivering callbacks.
		mImplListener = listener;
		setJobImpl(mJobHandle);
	}
	
	public void SetTimeOut(int cms)
	{
		setTimeOut(mJobHandle,cms);
	}
	
	public boolean RaiseEvent(Hashtable<String,Object> data)
	{
		long dataobj = newJobDataObject();
		Enumeration<String> keys =  data.keys();
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement();
			Object value = data.get(key);
			// Only Integer, String, Boolean, Double and Float values are copied; a value of any
			// other type, such as Long, is skipped. A Float is widened to double, so 1.5f arrives
			// as 1.5.
			if(value instanceof Integer )
				addJobDataObjectIntItem(dataobj, key, (Integer)value);
			else if(value instanceof String )
				addJobDataObjectStrItem(dataobj, key, (String)value);
			else if(value instanceof Boolean )
				addJobDataObjectBoolItem(dataobj, key, (Boolean)value);
			else if(value instanceof Double )
				addJobDataObjectDoubleItem(dataobj, key, (Double)value);
			else if(value instanceof Float )
				addJobDataObjectDoubleItem(dataobj, key, (Float)value);
		}
		
		return raiseEvent(mJobHandle,dataobj);
	}

	private native String getJobName(long jobHandle);
	private native void setJobImpl(long jobHandle);
	private native boolean raiseEvent(long jobHandle,long data);
	private native static long newJobDataObject();
	private native static boolean addJobDataObjectIntItem(long dataObject, String key, int value);
	private native static boolean addJobDataObjectBoolItem(long dataObject, String key, boolean value);
	private native static boolean addJobDataObjectDoubleItem(long dataObject, String key, double value);
	private native static boolean addJobDataObjectStrItem(long dataObject, String key, String value);
	private native void setTimeOut(long jobHandle,int cms);
	/**
	 * Moves one packed argument map onto the main thread. Unboxing "__type" throws
	 * NullPointerException if the tag is missing. A type other than 0, 1 or 2 matches no case and
	 * does nothing.
	 */
	public static class OneShotRunnable implements Runnable 
	{
		Object mObj;
		OneShotRunnable(Object obj) {
			mObj = obj;
	    }
		public void run() 
		{
				Hashtable<String,Object> data = (Hashtable<String,Object>)mObj;
				Hashtable<String,Object> InData;
				Hashtable<String,Object> OutData;
				Hashtable<String,Object> JobParameters;
				int cms;
				int type = (Integer)data.get("__type");
				data.remove("__type");
				switch(type)
				{
				case 0:	//__doJob
					// The cast checks only that the value is a Hashtable, so a value of another
					// type throws ClassCastException here on the main thread; a null value is
					// passed through as null.
					JobParameters = (Hashtable<String,Object>)data.get("__parameters");
					data.remove("__parameters");
					runDoJob(JobParameters);
					break;
				case 1:	//__onControl
					InData = (Hashtable<String,Object>)data.get("__inData");
					data.remove("__inData");
					OutData = (Hashtable<String,Object>)data.get("__outData");
					data.remove("__outData");
					runOnControl(InData,OutData);
					break;
				case 2:	//__onTimeOut
					cms = (Integer)data.get("__cms");
					data.remove("__cms");
					runOnTimeOut(cms);
					break;
				}  
				
		}
	}

	static void runDoJob(Hashtable<String,Object> JobParameters)
	{
		if(mImplListener != null)
			mImplListener.DoJob(JobParameters);
	}
	
	static void runOnControl(Hashtable<String,Object> InData,Hashtable<String,Object> OutData)
	{
		if(mImplListener != null)
			mImplListener.OnControl(InData,OutData);
	}
	
	static void runOnTimeOut(int cms)
	{
		if(mImplListener != null)
			mImplListener.OnTimeOut(cms);
	}
	
	/**
	 * Returns at once, and DoJob runs later on the main thread, so the caller does not wait for
	 * the job to start.
	 */
	public static void triggerDoJob(Object JobParameters)
	{
		Hashtable<String,Object> data = new Hashtable<String,Object> ();
		data.put("__type", 0);
		data.put("__parameters", JobParameters);
	    OneShotRunnable task = new OneShotRunnable(data);
	    mainHandler.post(task);
	}
	
	public static void triggerControl(Object inData,Object outData)
	{
		Hashtable<String,Object> data = new Hashtable<String,Object> ();
		data.put("__type", 1);
		data.put("__inData", inData);
		data.put("__outData", outData);
	    OneShotRunnable task = new OneShotRunnable(data);
	    mainHandler.post(task);
	}
	
	public static void triggerTimeOut(int cms)
	{
		Hashtable<String,Object> data = new Hashtable<String,Object> ();
		data.put("__type", 2);
		// Boxed to Integer here and unboxed in OneShotRunnable.run.
		data.put("__cms", cms);
	    OneShotRunnable task = new OneShotRunnable(data);
	    mainHandler.post(task);
	}
	
	JobAndroid(long handle)
	{
		mJobHandle = handle;
	}
	/**
	 * The constructor always overwrites this, so -1 is never seen by the methods.
	 */
	long mJobHandle = -1;
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread whatever thread
	 * calls the trigger.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());

}
