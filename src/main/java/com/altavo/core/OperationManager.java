/*
 * Registers Java executors with one native operation manager and sends operations to them. The
 * first RegisterExecutor call creates the manager and its native handle, and later calls reuse
 * them. Each successful registration stores the executor by name and makes it the one runExecute
 * uses. trigger and uiHandler both build an Operation from a name and call runExecute, so every
 * operation goes to the most recently registered executor.
 */
package com.altavo.core;

import android.os.Handler;
import android.os.Message;

import java.util.Hashtable;

public class OperationManager {
	
	public static boolean RegisterExecutor(String operationExecutorName,OperationExecutor executor)
	{
		if(mOperationManager == null)
		{
			mOperationManager = new OperationManager();
			mOperationManagerHandle = mOperationManager.newOperationManager();
			mOperationManager.initOperationManager(mOperationManagerHandle);
		}
		boolean bResult = registerExecutor(mOperationManagerHandle,operationExecutorName);
		if(bResult)
		{
			// A later successful registration replaces this name, so earlier executors stay in the
			// table but no longer receive operations.
			sOperationExecutorName = operationExecutorName;
			executors.put(operationExecutorName, executor);
		}
		return bResult;
	}
	
	private OperationManager(){}
	public native long newOperationManager();
	public native boolean initOperationManager(long nOperationManagerHandle);
	public static native boolean registerExecutor(long nOperationManagerHandle,String operationExecutorName);
	private static OperationManager mOperationManager = null;
	private static String sOperationExecutorName = null;
	private static long mOperationManagerHandle = -1;
	static Hashtable<String,OperationExecutor> executors = new Hashtable<String,OperationExecutor>();
	static Hashtable<String,Operation> operations = new Hashtable<String,Operation>();
	public static void trigger(String operationName,boolean wait)
	{
		Operation op = new Operation();
		op.sOperationName = operationName;
		runExecute(op,wait);
	}
	
	static void runExecute(Operation op, boolean wait)
	{
		// With no executor registered, sOperationExecutorName is null, and Hashtable.get(null)
		// throws NullPointerException.
		OperationExecutor executor = executors.get(sOperationExecutorName);
		executor.ExecOperation(op, wait);
	}
	
	/**
	 * The message obj must be a Hashtable holding "__operationName" and a Boolean "__wait"; a
	 * missing "__wait" throws when it is unboxed.
	 */
	static Handler uiHandler = new Handler() 
	{
	    public void handleMessage(Message msg) 
	    { 
	    	Hashtable<String,Object> data = (Hashtable<String,Object>)msg.obj;
	    	Operation op = new Operation();
	    	op.sOperationName = (String) data.get("__operationName");
			data.remove("__operationName");
			boolean wait = (Boolean) data.get("__wait");
			data.remove("__wait");
			runExecute(op,wait);
	    } 
	};
}
