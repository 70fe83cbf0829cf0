/* Replacement, written for this project, of the maker's sender library (com.telverel.wps), which can't be had. */
package com.telverel.wps;

/**
 * Thrown by each call that talks to a receiver; the message says what went wrong.
 */
public class WPSException extends Exception
{
	public WPSException (String message)
	{
		super (message);
	}
}
