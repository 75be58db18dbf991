/*
 * Runs an Operation handed over by OperationManager; wait is passed through unchanged.
 */
package com.altavo.core;

public interface OperationExecutor {
	public void ExecOperation(Operation op, boolean wait);
}
