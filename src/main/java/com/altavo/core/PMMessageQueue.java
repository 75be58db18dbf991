/*
 * A PMMessage queue whose two methods never block: Post wraps an ID and its data and offers the
 * message, and Get removes the head.
 */
package com.altavo.core;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class PMMessageQueue extends LinkedBlockingQueue<PMMessage>{

	private static final String LOG_TAG = "PMMessageQueue";
	
	public void Post(int id, Object[] data) {

		PMMessage msg = PMMessage.CreateMessage(id, data);
		// With the default constructor the capacity is Integer.MAX_VALUE, so offer fails only when
		// the queue holds that many messages.
		boolean noerr = offer(msg);
		if( !noerr )
		{
			Log.d(LOG_TAG, "message queue insert failed ...");
		}
	}
	
	public PMMessage Get() {
		
		// poll returns null at once when the queue is empty instead of waiting.
		PMMessage msg = poll();
		return msg;
	}
}
