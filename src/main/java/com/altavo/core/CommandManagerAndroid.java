/*
 * Connects Java listeners to a native command manager through a handle kept in static fields.
 * getCommandManager lazily builds the single instance and initialises the native side with the
 * player handle, which must happen before any add or issue call uses mCommandManagerHandler.
 * Outgoing commands and jobs copy a Java table into a native data object and call native code,
 * while listeners are stored by name in static tables. trigger and jobTrigger pack a call into a
 * table and post a OneShotRunnable to the main looper, which unpacks it and dispatches to
 * runCommand or runJob; trigger then calls doWait on the event it passes along.
 */
package com.altavo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class CommandManagerAndroid {
	
	static Hashtable<String, CommandListener> listeners = new Hashtable<String, CommandListener>();
	/**
	 * A name appears here once it has been registered with native code or issued successfully, and
	 * that presence decides whether later adds or issues call native code again.
	 */
	static Hashtable<String, Set<CommandListener> > listenersForMultiValue = new Hashtable<String, Set<CommandListener> >();
	
	/**
	 * One listener per job name; a later IssueJob with the same name replaces it.
	 */
	static Hashtable<String, JobEventListener> jobListeners = new Hashtable<String, JobEventListener>();
	
	/**
	 * Native ids returned by the one-argument addCommandHandler, which removeCommand needs to
	 * unregister a name.
	 */
	static Hashtable<String, Long> commandIDs = new Hashtable<String, Long>();
	
	private static CommandManagerAndroid mCommandManager = null;
	/**
	 * Stays -1 until InitCommandManager stores the native handle; every native call passes this
	 * value.
	 */
	static long mCommandManagerHandler = -1;
	
	/**
	 * Bound to the main looper, so posted tasks, and the listener calls they make, run on the main
	 * thread.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public static CommandManagerAndroid getCommandManager(){
	     if(mCommandManager == null){
	    	 mCommandManager = new CommandManagerAndroid();
	    	 // Native init needs the player's handle, so the player must already be obtainable at
	    	 // this point.
	    	 mCommandManager.InitCommandManager(PMPlayerAndroid.getPMPlayer().getPmPlayerHandler());
	    	 Log.i("CommandManager", "[Andoird RX] InitCommandManager okay...");
	     }

	     return mCommandManager;
	}	
	
	public static long getCommandManagerHandle(){
		return mCommandManagerHandler;
	}	
	
    public void addCommandHandler(String commandName, CommandListener listener){
    	Log.i("CommandManager", "command = " + commandName);
    	
		// Native registration happens only for the first listener of a name; a native id of 0
		// counts as failure, and that listener is not stored.
		if (!listenersForMultiValue.containsKey(commandName)){    	
	    	long commandID = addCommandHandler(mCommandManagerHandler, commandName);
			if (commandID==0){
				return;
			}
			
	    	commandIDs.put(commandName, commandID);
		}

		if (listenersForMultiValue.containsKey(commandName)) {
			Set<CommandListener> listenerSet = listenersForMultiValue.get(commandName);
			// Set semantics mean adding the same listener twice keeps one copy.
			listenerSet.add(listener);				
		}
		else{				
			Set<CommandListener> listenerSet = new HashSet<CommandListener>();
			listenerSet.add(listener);				
			listenersForMultiValue.put(commandName, listenerSet);					
		}
    }
    
    public void addCommandHandler(String commandName, Object listenerObject, int callBackMethod) {
    	// Goes straight to native code; the name is not put in commandIDs or
    	// listenersForMultiValue, so removeCommand and runCommand do not see it.
    	addCommandHandler2(mCommandManagerHandler, commandName, listenerObject, callBackMethod);  
    }
    
    public void removeCommand(String commandName){
    	// Names never registered through addCommandHandler are ignored.
    	if (commandIDs.containsKey(commandName)) {
			long commandHandler = commandIDs.get(commandName);
			removeCommandHandler(mCommandManagerHandler, commandName, commandHandler);
			// Its listeners go too, so a later add registers the name with native code again.
			commandIDs.remove(commandName);
			listenersForMultiValue.remove(commandName);
		}
    }
    
    public boolean IssueCommand(String commandName, Hashtable<String, Object> data, CommandListener listener){
    	
    	long dataobj = newCommandDataObject();
    	
    	// Only Integer, String, Boolean, Double and Float values are copied; Float is widened to
    	// double, and any other type is left out of the data object.
    	for (Enumeration<String> e = data.keys(); e.hasMoreElements();){
    		String key = e.nextElement();
    		Object value = data.get(key);
    		
    		if (value instanceof Integer) {
    			addCommandDataObjectIntItem(dataobj, key, (Integer)value);
    		}
    		else if (value instanceof String) {
    			addCommandDataObjectStrItem(dataobj, key, (String)value);
    		}
    		else if (value instanceof Boolean){
    			addCommandDataObjectBoolItem(dataobj, key, (Boolean)value);
    		}
    		else if (value instanceof Double){
    			addCommandDataObjectDoubleItem(dataobj, key, (Double)value);
    		}
			else if (value instanceof Float){
    			addCommandDataObjectDoubleItem(dataobj, key, (Float)value);
    		}    		
   		}
    	

    	boolean bResult = false;
		// Native issue happens only while the name has no listener set. A first IssueCommand("x")
		// calls native code and, on true, creates the set; a second IssueCommand("x") only adds
		// its listener and returns true.
		if (!listenersForMultiValue.containsKey(commandName)){
	    	bResult = issueCommand(mCommandManagerHandler, commandName, dataobj);
	    	if (!bResult){
	    		return false;
	    	}
		}

		if (listenersForMultiValue.containsKey(commandName)) {
			Set<CommandListener> listenerSet = listenersForMultiValue.get(commandName);
			listenerSet.add(listener);
			bResult = true;
		}
		else{
			if ( bResult ){
				Set<CommandListener> listenerSet = new HashSet<CommandListener>();
				listenerSet.add(listener);				
				listenersForMultiValue.put(commandName, listenerSet);	
			}
		}
		return bResult;
    }
    
    public boolean IssueAuthorizedCommand(BelongingsRecord record,
    										String commandName,
											Hashtable<String, Object> data, 
											CommandListener listener){

    	long dataobj = newCommandDataObject();
    	
    	for (Enumeration<String> e = data.keys(); e.hasMoreElements();){
    		String key = e.nextElement();
    		Object value = data.get(key);
    		
    		if (value instanceof Integer) {
    			addCommandDataObjectIntItem(dataobj, key, (Integer)value);
    		}
    		else if (value instanceof String) {
    			addCommandDataObjectStrItem(dataobj, key, (String)value);
    		}
    		else if (value instanceof Boolean){
    			addCommandDataObjectBoolItem(dataobj, key, (Boolean)value);
    		}
    		else if (value instanceof Double){
    			addCommandDataObjectDoubleItem(dataobj, key, (Double)value);
    		}
    		else if (value instanceof Float){
    			addCommandDataObjectDoubleItem(dataobj, key, (Float)value);
    		}    		
   		}
    	
    	// Unlike IssueCommand, native code is called every time; the listener is stored only when
    	// it returns true.
    	boolean bResult = issueAuthorizedCommand(mCommandManagerHandler, record, commandName, dataobj);
    	if(!bResult) {
    		return false;
    	}else {
    		bResult = true;
    	}
    	
		if (listenersForMultiValue.containsKey(commandName)) {
			Set<CommandListener> listenerSet = listenersForMultiValue.get(commandName);
			listenerSet.add(listener);
		}
		else{
			if ( bResult ){
				Set<CommandListener> listenerSet = new HashSet<CommandListener>();
				listenerSet.add(listener);				
				listenersForMultiValue.put(commandName, listenerSet);	
			}
		}
		return bResult;

    }

    public void IssueJob(String jobName, Hashtable<String, Object> data, JobEventListener listener){
    	
    	long dataobj = newCommandDataObject();

    	for (Enumeration<String> e = data.keys(); e.hasMoreElements();){
    		String key = e.nextElement();
    		Object value = data.get(key);
    		
    		if (value instanceof Integer) {
    			addCommandDataObjectIntItem(dataobj, key, (Integer)value);
    		}
    		else if (value instanceof String) {
    			addCommandDataObjectStrItem(dataobj, key, (String)value);
    		}
    		else if (value instanceof Boolean){
    			addCommandDataObjectBoolItem(dataobj, key, (Boolean)value);
    		}
    		else if (value instanceof Double){
    			addCommandDataObjectDoubleItem(dataobj, key, (Double)value);
    		}
    		else if (value instanceof Float){
    			addCommandDataObjectDoubleItem(dataobj, key, (Float)value);
    		}    		
   		}

    	// The native result is not checked, and the listener is stored either way.
    	issueJob(mCommandManagerHandler, jobName, dataobj);

    	jobListeners.put(jobName, listener);
    }    
    
	public void InitCommandManager(long nPmPlayerHandler){
		// The handle goes into a static field, so every instance shares it.
		mCommandManagerHandler = initCommandManager(nPmPlayerHandler);
	}
    
    
    public static void trigger(String commandName, Object inData, Object outData) {
    	final PMSyncEvent CallFinishedEvent = new PMSyncEvent();
    	
    	Hashtable<String, Object> table = new Hashtable<String, Object>();
    	// Type 0 marks a command for OneShotRunnable; jobTrigger uses 1.
    	table.put("__type", new Integer(0));
    	table.put("__commandName", commandName);
    	table.put("__inData", inData);
    	table.put("__outData", outData);
    	table.put("__event", CallFinishedEvent);

    	OneShotRunnable task = new OneShotRunnable(table);
    	mainHandler.post(task);
    	
    	// Listeners get this event through runCommand; when none is registered, runCommand calls
    	// doNotify itself.
    	CallFinishedEvent.doWait();
    }
    
    static void runCommand(String command, Hashtable<String, Object> indata, Hashtable<String, Object> outdata, PMSyncEvent CallFinishedEvent )
    {
		if (listenersForMultiValue.containsKey(command)) {
			Set<CommandListener> listenerSet = listenersForMultiValue.get(command);
			// Listeners run in HashSet iteration order, which is unspecified, and each gets the
			// same in and out tables and the same event.
			Iterator<CommandListener> it = listenerSet.iterator();
			while (it.hasNext()) {
				CommandListener cl = it.next();
				cl.OnCommand(command, indata, outdata, CallFinishedEvent);
			}			
		}
		else{
			CallFinishedEvent.doNotify();
		}    	
    }
    
    // JobEvent        
	public static void jobTrigger(String jobName, Object inData, Object outData){
		// Unlike trigger, no event is created, and the caller returns right after posting.
		Hashtable<String, Object> table = new Hashtable<String, Object>();
    	table.put("__type", new Integer(1));
    	table.put("__jobName", jobName);
    	table.put("__inData", inData);
    	table.put("__outData", outData);

    	OneShotRunnable task = new OneShotRunnable(table);
    	mainHandler.post(task);
	}

    static void runJob(String jobName, Hashtable<String, Object> indata, Hashtable<String, Object> outdata)
    {
		// A job with no stored listener is dropped.
		if (jobListeners.containsKey(jobName)) {
			JobEventListener listener = jobListeners.get(jobName);			
			listener.OnJobEvent(jobName, indata, outdata);
		}
    }
	
	
	private static native long initCommandManager(long pmPlayerHandle);
	
    private native long addCommandHandler(long managerHandle, String command);
    private native long addCommandHandler2(long managerHandle, String command, Object listenerObject, int callBackMethod);
	private native void removeCommandHandler(long managerHandle, String command, long commandHandler);
	private native void issueJob(long managerHandle, String jobName, long DataObject);
	private native boolean issueCommand(long managerHandle, String commandName, long DataObject);
	private native boolean issueAuthorizedCommand(long managerHandle, BelongingsRecord record, String command, long DataObject); 
	
	
    /**
     * Returns a handle to a native data object that the add*Item calls fill by key.
     */
    private static native long newCommandDataObject();
    private static native boolean addCommandDataObjectIntItem(long DataObject, String key, int value);
    private static native boolean addCommandDataObjectStrItem(long DataObject, String key, String value);    
    private static native boolean addCommandDataObjectBoolItem(long DataObject, String key, boolean value);
    private static native boolean addCommandDataObjectDoubleItem(long DataObject, String key, double value);

	/**
	 * Runs a queued command or job on the main thread; the table's "__type" selects which.
	 */
	public static class OneShotRunnable implements Runnable {
		Object mObj;
	    OneShotRunnable(Object obj) { mObj = obj; }
	    public void run() {
	    	Log.i("CommandManagerAndroid", String.format("currentThread: %d, %s", Thread.currentThread().getId(), Thread.currentThread().getName()));
	    	
	    	Hashtable<String, Object> data = (Hashtable<String, Object>)mObj; 
	    	
	    	// A missing or non-Integer "__type" throws here; type values other than 0 and 1 do
	    	// nothing.
	    	int type = ((Integer)data.get("__type")).intValue();
	    	// Each key is removed once read, so the posted table is empty by the time runCommand
	    	// or runJob is called.
	    	data.remove("__type");
	    	
	    	switch(type){
	    	case 0:{
		    	String commandName = (String)data.get("__commandName");
		    	data.remove("__commandName");

		    	Hashtable<String, Object> inData = (Hashtable<String, Object>)data.get("__inData");
		    	data.remove("__inData");

		    	Hashtable<String, Object> outData = (Hashtable<String, Object>)data.get("__outData");
		    	data.remove("__outData");

		    	PMSyncEvent event = (PMSyncEvent)data.get("__event");
		    	data.remove("__event");
		    	
		    	runCommand(commandName, inData, outData, event);
		    	
		    	break;
	    	}
	    	case 1:{
		    	String jobName = (String)data.get("__jobName");
		    	data.remove("__jobName");

		    	Hashtable<String, Object> inJobData = (Hashtable<String, Object>)data.get("__inData");
		    	data.remove("__inData");

		    	Hashtable<String, Object> outJobData = (Hashtable<String, Object>)data.get("__outData");
		    	data.remove("__outData");

		    	runJob(jobName, inJobData, outJobData);
		    	
		    	break;
	    	}
	    	default:
	    		break;
	    	}
	    	
	    }
	}	
}
