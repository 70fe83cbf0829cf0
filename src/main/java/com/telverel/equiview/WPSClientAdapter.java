package com.telverel.equiview;

import android.content.Context;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

/**
 * The app's client of the sender library.
 */
public class WPSClientAdapter extends WPSClient
{
	/** The receiver chosen in Login. */
	public static DevAnnounceType DevAnnounce = null;

	/** The address of the receiver, set after a login. */
	public String deviceIP = null;

	public WPSClientAdapter () throws WPSException
	{
		super ();
	}

	public void ShowErrorMessage (Context context, WPSException e)
	{
		Global.MessageBox (context, context.getString (R.string.STR_IDX_ERROR), e.getMessage (), 0, true, false);
	}
}
