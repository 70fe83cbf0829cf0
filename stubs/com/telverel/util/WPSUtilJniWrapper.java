/*
 * Stand-in, written for this project, for the JNI side of the phone's frame buffer and of its
 * capture server (awscreencap, run as root on a phone), which this machine doesn't have. It keeps
 * a phone-sized frame buffer of its own making, 32 bits a pixel, and the server's state.
 */
package com.telverel.util;

import java.io.File;

public class WPSUtilJniWrapper
{
	private static final int XRES = 480, YRES = 800;

	private static boolean s_bServerRunning = false;
	private static boolean s_bInit = false;
	private static int s_nMaxWidth = XRES, s_nMaxHeight = YRES;
	private static int s_nFrame = 0;

	public static int getFBBPP ()
	{
		return 32;
	}

	public static int getFBXRes ()
	{
		return XRES;
	}

	public static int getFBYRes ()
	{
		return YRES;
	}

	/** Type 1: the server scales its frames down to the maximum resolution that it is given. */
	public static int GetFBServerType ()
	{
		return 1;
	}

	/** Starts the capture server from its program file; without the file it doesn't run. */
	public static synchronized boolean StartFBServer (String szProgramPath)
	{
		s_bServerRunning = new File (szProgramPath).isFile ();
		return s_bServerRunning;
	}

	public static synchronized boolean IsFBServerRunning ()
	{
		return s_bServerRunning;
	}

	public static synchronized void StopFBServer ()
	{
		s_bServerRunning = false;
		s_bInit = false;
	}

	/** Opens the frame buffer through the server; false when the server doesn't run. */
	public static synchronized boolean InitFB ()
	{
		s_bInit = s_bServerRunning;
		return s_bInit;
	}

	public static synchronized void CleanUpFB ()
	{
		s_bInit = false;
	}

	public static synchronized void SetFBMaxResolution (int nWidth, int nHeight)
	{
		s_nMaxWidth = nWidth;
		s_nMaxHeight = nHeight;
	}

	/**
	 * Reads a frame, within the maximum resolution and in the frame buffer's aspect: returns its
	 * ARGB pixels and puts its width and height in size, or returns null when the frame buffer
	 * isn't open.
	 */
	public static synchronized int[] ReadFB (int[] size)
	{
		if (!s_bInit)
			return null;
		float scale = Math.min (1f, Math.min ((float) s_nMaxWidth / XRES, (float) s_nMaxHeight / YRES));
		int w = Math.round (XRES * scale), h = Math.round (YRES * scale);
		int[] pixels = new int[w * h];
		s_nFrame++;
		// A moving diagonal band over a gradient, so that frames differ
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int sx = (int) (x / scale), sy = (int) (y / scale);
				boolean band = ((sx + sy + s_nFrame * 8) / 40) % 8 == 0;
				pixels[y * w + x] = band ? 0xFFFFFFFF : 0xFF000000 | (sx * 255 / XRES) << 16 | (sy * 255 / YRES) << 8 | 0x80;
			}
		size[0] = w;
		size[1] = h;
		return pixels;
	}
}
