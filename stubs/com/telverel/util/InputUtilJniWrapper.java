/*
 * Stand-in, written for this project, for the JNI side of the phone's input injection, which
 * this machine doesn't have. It keeps the screen rotation that input events are turned by.
 */
package com.telverel.util;

public class InputUtilJniWrapper
{
	private static int s_nDegree = 0;

	public static void SetScrInfo (int nDegree)
	{
		s_nDegree = nDegree;
	}
}
