/*
 * Stand-in, written for this project, for the JNI side of the phone's input injection, which
 * this machine doesn't have. No input is injected here, so the screen rotation that input events
 * would be turned by is not kept.
 */
package com.telverel.util;

public class InputUtilJniWrapper
{
	public static void SetScrInfo (int nDegree)
	{
	}
}
