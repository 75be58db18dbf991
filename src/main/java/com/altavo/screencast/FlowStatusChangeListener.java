/*
 * Holds an int status and passes each change, as old and new value, to one listener; with no
 * listener set, a change is dropped and the status stays as it was.
 */
package com.altavo.screencast;

public class FlowStatusChangeListener
{
	
	public static interface listener
	{
		public void onStatusChanged(int oldStatus, int newStatus);		
	}		
	
	int m_Status = 0;
	private listener changeListener = null;
	
	public FlowStatusChangeListener(int status)
	{
		m_Status = status;
	}
	
	public void setChangeListener(listener mListener)
	{
		changeListener = mListener;
	}
	
	public void StatusChanged(int status)
	{
		if ((changeListener != null) && (m_Status != status))
		{
			changeListener.onStatusChanged(m_Status, status);
			m_Status = status; 
		}		
	}
}
