package com.telverel.equiview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telverel.util.WPSUtilJniWrapper;

/**
 * The frame buffer server helpers and the sender's saved options.
 */
public class Tools
{
	/** The capture server reads the frame buffer as root. */
	public static final String SHELL_COMMAND = "su";

	private static SharedPreferences m_Preference = null;

	public static boolean isFBServerRunning (Context context)
	{
		return WPSUtilJniWrapper.IsFBServerRunning ();
	}

	public static void stopFBServer (Context context, String szShell)
	{
		Log.i ("AWSENDER", "Tools:: Stop the frame buffer server (" + szShell + ")");
		WPSUtilJniWrapper.StopFBServer ();
	}

	/**
	 * Starts the capture server that MainApplication copied into the files folder, if it doesn't
	 * run, and says whether the frame buffer can be read through it.
	 */
	public static boolean prepareFBServer (Context context)
	{
		if (!isFBServerRunning (context))
			WPSUtilJniWrapper.StartFBServer (context.getFilesDir ().getAbsolutePath () + "/awscreencap");

		boolean bReadable = WPSUtilJniWrapper.InitFB ();
		WPSUtilJniWrapper.CleanUpFB ();
		Log.i ("AWSENDER", "Tools:: Frame buffer readable: " + bReadable);
		return bReadable;
	}

	public static void CreatePreference (Context context)
	{
		m_Preference = context.getSharedPreferences ("SPhone2TV-Pref", 0);
	}

	/** Loads the sender's saved options into the library. */
	public static void SetPreference ()
	{
		com.telverel.wps.Global.bAudioProjection = m_Preference.getBoolean ("AudioProjection", false);
		com.telverel.wps.Global.bGoToHomeScreen = m_Preference.getBoolean ("GoToHomeScreen", false);
		com.telverel.wps.Global.bGetJpegDirectly = m_Preference.getBoolean ("GetJpegDirectly", false);
	}
}
