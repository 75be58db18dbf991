/*
 * Pairs an integer message ID with an array of data objects; CreateMessage sets both fields on a
 * new instance.
 */
package com.altavo.core;

public class PMMessage {
	
	public int message_id = -1;
	public Object[] m_MessageData = null;

	public static PMMessage CreateMessage(int msg_id, Object[] data)
	{
		PMMessage msg = new PMMessage();
		msg.message_id = msg_id;
		msg.m_MessageData = data;
		return msg;
	}
}
