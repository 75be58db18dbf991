/*
 * Holds an operation's name; ExecOperation returns the result of the native execOperation.
 */
package com.altavo.core;

import java.util.Hashtable;

public class Operation {
	public String sOperationName;
	
	public boolean ExecOperation()
	{
		return execOperation();
	}
	
	public void ReturnOperation(Hashtable<String,Object> ReturnData)
	{
		
	}
	
	public String GetOperationName()
	{
		return sOperationName;
	}
	public native boolean execOperation();
}
