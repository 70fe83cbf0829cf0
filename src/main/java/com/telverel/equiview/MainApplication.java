/*
 * At process start it logs the application name, time and SDK level, then, for some application
 * names on GINGERBREAD_MR1 or later, stops a running frame buffer server and installs helper
 * binaries. createBinary writes the screen-capture build that fits the SDK level and busybox from
 * raw resources into the files directory, each copied by copyBinary, then marks both executable
 * through a shell fed by writeCommand. Failures are logged and not rethrown, so startup goes on.
 */
package com.telverel.equiview;

import android.app.Application;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class MainApplication extends Application
{

	@Override
	public void onCreate ()
	{
		super.onCreate ();

		String szAPPName = getString (R.string.app_name);

		// Build.VERSION.SDK is a string, parsed here into the numeric level compared below.
		int nSDKLevel = Integer.valueOf (Build.VERSION.SDK);

		// Log start time
		Time tm = new Time ();
		tm.setToNow ();
		Log.i ("AWSENDER", "=================================================================================");
		Log.i ("AWSENDER", szAPPName + " AWSENDER Log Start at: " + tm.toString ());
		Log.i ("AWSENDER", "SDKVersion: " + nSDKLevel);
		Log.i ("AWSENDER", "=================================================================================");

		// Prefixes are compared in lower case, so "SPhone2TV" matches as well.
		if ((szAPPName.toLowerCase ().startsWith ("equiview") || szAPPName.toLowerCase ().startsWith ("internal sender") ||
				szAPPName.toLowerCase ().startsWith ("sphone2tv")) &&
				(nSDKLevel >= Build.VERSION_CODES.GINGERBREAD_MR1))
		{
			// Stop a previously running frame buffer server
			if (Tools.isFBServerRunning (this))
			{
				Tools.stopFBServer (this, Tools.SHELL_COMMAND);
				// Give it a moment to stop
				try
				{
					// The pause comes before createBinary writes over the binary files.
					TimeUnit.MILLISECONDS.sleep (400);
				}
				catch (Exception e)
				{
					Log.e ("AWSENDER", "MainApplication:: " + e);
				}
			}
			createBinary ();
		}
	}

	public void createBinary ()
	{
		Log.v ("AWSENDER", "MainApplication:: createBinary()");

		// Copy the binaries into the application's files directory
		if (Integer.valueOf (Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			copyBinary (R.raw.awscreencap, getFilesDir ().getAbsolutePath () + "/awscreencap");
		else
			copyBinary (R.raw.awscreencap_ics, getFilesDir ().getAbsolutePath () + "/awscreencap");

		copyBinary (R.raw.busybox, getFilesDir ().getAbsolutePath () + "/busybox");

		// make the binaries executable
		try
		{
			// The chmod commands are fed to a shell's input, which is then closed, and its exit
			// is awaited. Only the app may write the programs that are run.
			Process sh = Runtime.getRuntime().exec("sh");
			OutputStream os = sh.getOutputStream();
			writeCommand(os, "chmod 755 " + getFilesDir().getAbsolutePath() + "/awscreencap");
			writeCommand(os, "chmod 755 " + getFilesDir().getAbsolutePath() + "/busybox");
			os.close();
			// Closing the input ends the shell's input so it can exit; without the close, waitFor
			// would not return.
			sh.waitFor();
		}
		catch (IOException e)
		{
			Log.e ("AWSENDER", "MainApplication:: " + e.getMessage());
		}
		catch (Exception e)
		{
			Log.e ("AWSENDER", "MainApplication:: " + e.getMessage());
		}
	}

	public void copyBinary (int resourceId, String outputFileName)
	{
		Log.v ("AWSENDER", "MainApplication:: copyBinary()");

		try
		{
			InputStream ins = this.getResources().openRawResource(resourceId);
			int size = ins.available();

			// Read the entire resource into a local byte buffer.
			byte[] buffer = new byte[size];
			ins.read(buffer);
			ins.close();

			// FileOutputStream replaces any existing file at this path rather than appending.
			FileOutputStream fos = new FileOutputStream(outputFileName);
			fos.write(buffer);
			fos.close();
		}
		catch (Exception e)
		{
			// Failures are only logged, and createBinary still goes on to run chmod.
			Log.e ("AWSENDER", "MainApplication:: " + e.getMessage());
		}
	}

	static void writeCommand (OutputStream os, String command) throws Exception
	{
		// The newline ends each command line for the shell; the text is sent as ASCII bytes.
		String fullCommand = command + "\n";
		os.write (fullCommand.getBytes ("ASCII"));
	}

	@Override
	public void onLowMemory ()
	{
		Log.w ("AWSENDER", "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");
		Log.w ("AWSENDER", "MainApplication:: onLowMemory() System is in low memory state. We may be selected to kill soon!!!!");
		Log.w ("AWSENDER", "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");
		super.onLowMemory ();
	}

}
