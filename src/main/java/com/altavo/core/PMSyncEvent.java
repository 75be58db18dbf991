package com.altavo.core;

/**
 * One-shot event between two threads: doWait blocks until doNotify is called. A doNotify that
 * comes before the doWait is kept, so the waiter returns at once; each wait consumes one signal.
 */
public class PMSyncEvent
{
	private final PMSyncEventMonitor mMonitor = new PMSyncEventMonitor();
	private boolean mSignalled = false;

	public void doWait()
	{
		synchronized (mMonitor)
		{
			// Loops on the flag, so a spurious wakeup waits again and a doNotify made before the
			// wait returns at once.
			while (!mSignalled)
			{
				try {
					mMonitor.wait();
				} catch (InterruptedException e) {
					// Keeps the interrupt flag and returns without consuming the signal, which
					// stays for the next wait.
					Thread.currentThread().interrupt();
					return;
				}
			}
			// One completed wait consumes one signal.
			mSignalled = false;
		}
	}

	public void doNotify()
	{
		synchronized (mMonitor)
		{
			mSignalled = true;
			mMonitor.notifyAll();
		}
	}
}
