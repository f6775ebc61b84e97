package com.ralvirio.sqlgrinder;

/**
 * A simple interface for objects that can display a status text message.
 */
public interface Commander
{
	/**
	 * Implementations show the given text as the current status message.
	 */
	public void setStatusTextMessage(String text);
}
