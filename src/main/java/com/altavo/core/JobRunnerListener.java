/*
 * Receives each new job for a registered name, together with the event it must notify when it has
 * finished.
 */
package com.altavo.core;

public interface JobRunnerListener {
	public void OnNewJob(String commandName, JobAndroid newJob, boolean bJVMCancel, PMSyncEvent finishEvent);
}
