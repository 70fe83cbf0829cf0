/* Replacement, written for this project, of the maker's sender library (com.telverel.wps), which can't be had. */
package com.telverel.wps;

/**
 * The image buffer client's types.
 */
public class IBClient
{
	public enum TRI_BOOL
	{
		TRUE
	}
}
