package com.telverel.equiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.GregorianCalendar;

/**
 * The state that the activities share.
 */
public class Global
{
	/** Created by DeviceScan, used by Login and Screen. */
	public static WPSClientAdapter wpsClient = null;

	public static Context m_LoginContext = null;
	public static Context m_DeviceScanContext = null;
	public static Context m_ScreenContext = null;

	/** 8226 (0x2022) licensed, anything else not. */
	public static int m_LicensedType = 0;

	/** The trial editions run until this date. */
	public static GregorianCalendar ExpirationDate = new GregorianCalendar (2012, GregorianCalendar.DECEMBER, 31);

	/**
	 * Shows a dialog on the UI thread of the given activity, so that worker threads may call it.
	 * nIcon is a drawable id, 0 for none; with bOkButton it has an OK button, which with
	 * bFinishOnOk also closes the activity.
	 */
	public static void MessageBox (final Context context, final String szTitle, final String szMessage, final int nIcon,
									final boolean bOkButton, final boolean bFinishOnOk)
	{
		final Activity activity = (Activity) context;
		activity.runOnUiThread (new Runnable ()
		{
			public void run ()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder (activity);
				builder.setTitle (szTitle).setMessage (szMessage).setIcon (nIcon);
				if (bOkButton)
				{
					builder.setPositiveButton (activity.getString (R.string.STR_IDX_OK), new DialogInterface.OnClickListener ()
					{
						public void onClick (DialogInterface dialog, int which)
						{
							if (bFinishOnOk)
								activity.finish ();
						}
					});
				}
				builder.show ();
			}
		});
	}
}
