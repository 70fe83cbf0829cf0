/*
 * Stand-in, written for this project, for the client of the maker's licence key server, which
 * can't be had. It always refuses: no key verifies, no connection is made and nothing is sent.
 */
package com.telverel.util;

public class KeyClient
{
	private static final String MESSAGE = "The licence key server can't be reached: no key can be registered or deregistered.";

	public KeyClient (String szHost, int nPort, String szKey, String szEmail, String szDeviceId, String szType, String szSecret, String szProduct)
	{
	}

	public KeyClient (String szKey, String szType, String szSecret, String szProduct)
	{
	}

	/** 1: the connection failed. */
	public int startConn ()
	{
		return 1;
	}

	/** 1: refused. */
	public int Register ()
	{
		return 1;
	}

	/** 1: refused. */
	public int unRegister ()
	{
		return 1;
	}

	public boolean verifyKey ()
	{
		return false;
	}

	public String getMessage ()
	{
		return MESSAGE;
	}

	public void close ()
	{
	}
}
