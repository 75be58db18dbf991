/*
 * Bridges a native job runner to one Java JobRunnerListener. Java registers job names with
 * addNewJob. Native code calls triggerNewJob, which posts the job details to the main looper and
 * then waits on a PMSyncEvent. runOnNewJob wraps the handle in a JobAndroid and hands it, together
 * with that event, to the listener, but only for a registered name while a listener is set.
 * Otherwise it notifies the event itself, so the waiting caller is released either way.
 */
package com.altavo.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class JobRunnerAndroid {
	
	public boolean InitCmdMgr(int nCommandManagerHandler)
	{
		return initCmdMgr(mJobRunnerHandler,nCommandManagerHandler);
	}
	
	/**
	 * Must run before the other instance methods, because they all pass this static handle, which
	 * stays -1 until then.
	 */
	public void NewJobRunner()
	{
		mJobRunnerHandler = newJobRunner();
	}
	
	public boolean addNewJob(String sJobName)
	{
		boolean bResult = addNewJob(mJobRunnerHandler,sJobName);
		// Recorded whatever bResult is, since runOnNewJob only checks this list. Adding the same
		// name twice keeps two entries.
		listeners.add(sJobName);
		return bResult;
	}
	
	public void SignalOnNewJob(JobRunnerListener listener)
	{
		// Static, so a later call replaces the listener for all runners.
		mlistener = listener;
		signalOnNewJob(mJobRunnerHandler);
	}
	
	private native static long newJobRunner();
	private native static boolean initCmdMgr(long jobRunnerHandle,long cmdManagerHandle);
	private native static boolean addNewJob(long jobRunnerHandle,String jobName);
	private native static void signalOnNewJob(long jobRunnerHandle);
	
	/**
	 * Unboxing "__jobHandle" and "__cancel" assumes triggerNewJob filled them; a missing key would
	 * throw NullPointerException.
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
				String commandName;
				PMSyncEvent CallFinishedEvent = null;
				int nJobHandle;
				
				commandName = (String) data.get("__jobName");
				data.remove("__jobName");
				
				nJobHandle = (Integer) data.get("__jobHandle");
				data.remove("__jobHandle");
				
				CallFinishedEvent = (PMSyncEvent) data.get("__event");
				data.remove("__event");
				  
				boolean bCancel = (Boolean) data.get("__cancel");
				data.remove("__cancel");
				
				runOnNewJob(commandName,nJobHandle,bCancel,CallFinishedEvent);
				
		}
	}
	
	static void runOnNewJob(String commandName,int nJobHandle,boolean bCancel,PMSyncEvent eFinishEvent)
	{
         if(listeners.contains(commandName) && mlistener != null)
     	 {
        	 // The int handle is widened to long for JobAndroid.
        	 JobAndroid newjob = new JobAndroid(nJobHandle);
             // This branch does not notify; the listener gets finishEvent and must call doNotify
             // on it to release the thread waiting in triggerNewJob.
             mlistener.OnNewJob(commandName,newjob,bCancel,eFinishEvent);
     	 }
         else
         {	//job not registered or no listener: release the waiting caller
        	 eFinishEvent.doNotify();
         }
		
	}
	
	/**
	 * Returns only after CallFinishedEvent.doWait returns. The task it waits for runs on the main
	 * looper, so a call made from the main thread would wait on a task that cannot run until this
	 * call returns.
	 */
	public static void triggerNewJob(String sJobName,int nJobHandle,boolean bCancel)
	{
		PMSyncEvent CallFinishedEvent = new PMSyncEvent();
		Hashtable<String,Object> data = new Hashtable<String,Object> ();
		data.put("__jobName", sJobName);
		data.put("__jobHandle", nJobHandle);
		data.put("__event", CallFinishedEvent);
		data.put("__cancel", bCancel);
	    OneShotRunnable task = new OneShotRunnable(data);
	    mainHandler.post(task);
	    CallFinishedEvent.doWait();
	}

	/**
	 * A List, so contains is a linear scan by equals and duplicate names are kept.
	 */
	static List<String> listeners = new ArrayList<String>();
	static JobRunnerListener mlistener = null;
	static long mJobRunnerHandler = -1;
	static Handler mainHandler = new Handler(Looper.getMainLooper());
}
