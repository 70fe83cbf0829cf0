/*
 * Shows a login form whose receiver address comes either from a device picked in the scan list
 * (index passed in the intent extras) or from the last address saved in preferences, with a
 * default login name, and runs the login on a worker thread. The static m_nSelectDeviceIndex, set
 * in onCreate, drives IsShowLoginCode, which decides whether the form is shown at all. With the
 * code hidden, the whole form is hidden and onPostResume starts the connection once by itself;
 * otherwise the Connect button starts it. On success the thread saves the address, picks the next
 * activity by application name and starts it; failures end in message boxes.
 */
package com.telverel.equiview;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Login extends Activity

{
	/**
	 * Set just before each ConnectThread call; the worker thread dismisses this field, not its
	 * progressDlg parameter.
	 */
	public ProgressDialog pd = null;
	/**
	 * True from onCreate until the first automatic connect in onPostResume, so a later resume does
	 * not connect again.
	 */
	private boolean fromOnCreate = false;

	// variables
	public static int m_nSelectDeviceIndex = -1; // -1 means no device was selected from the scan list

	// UIs
	private TextView tvIPAddress;
	private TextView tvLoginName;
	private TextView tvLoginCode;

	private EditText etIPAddress;
	private EditText etLoginName;
	private EditText etLoginCode;

	private Button btnConnect;

	// Preferences
	private SharedPreferences m_Settings;

	// Main Flows

	/** Called when the activity is first created. */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		Log.v ("AWSENDER", "Login:: OnCreate()");

		super.onCreate (savedInstanceState);
		setContentView (R.layout.sphone2tv_login);

		Global.m_LoginContext = this;

		fromOnCreate = true;

		tvIPAddress = (TextView) findViewById (R.id.TextViewIPAddress);
		etIPAddress = (EditText) findViewById (R.id.EditTextIPAddress);
		tvLoginName = (TextView) findViewById (R.id.TextViewLoginName);
		etLoginName = (EditText) findViewById (R.id.EditTextLoginName);
		tvLoginCode = (TextView) findViewById (R.id.TextViewLoginCode);
		etLoginCode = (EditText) findViewById (R.id.EditTextLoginCode);
		btnConnect = (Button) findViewById (R.id.ButtonConnect);

		m_Settings = getSharedPreferences ("SPhone2TV-Pref", 0);

		// Everything below uses the shared client; without it the activity closes itself at once.
		if (Global.wpsClient != null)
		{
			Intent intent = this.getIntent ();
			Bundle bundle = intent.getExtras ();
			m_nSelectDeviceIndex = bundle.getInt ("SelectDeviceIndex");

			if (m_nSelectDeviceIndex >= 0)
			{
				// A scanned device fixes the address: the field is filled and locked, and its
				// announce record becomes the adapter's current one, so ConnectThread skips
				// InitDeviceCapThruIP.
				String szIP = DeviceScan.vecDevAnnounce.get (m_nSelectDeviceIndex).IP_Address.getHostAddress ();

				etIPAddress.setText (szIP);
				WPSClientAdapter.DevAnnounce = DeviceScan.vecDevAnnounce.get (m_nSelectDeviceIndex);

				etIPAddress.setEnabled (false);
			}
			else
			{
				// Manual entry starts from the last address that logged in successfully, saved by
				// ConnectThread, or empty.
				etIPAddress.setText (m_Settings.getString ("LastConnectionIP", ""));
			}

			// Limit the login name length
			String szAPPName = getString (R.string.app_name);
			if (szAPPName.equalsIgnoreCase ("equiview") || szAPPName.equalsIgnoreCase ("sphone2tv"))
			{
				// Only these two application names get the 40-character cap; other names leave the
				// field unlimited.
				int maxLength = 40;
				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new InputFilter.LengthFilter (maxLength);
				etLoginName.setFilters (fArray);
			}

			// Default login name: the Gmail account's user part, or a random "Android-" name
			Account[] accounts = AccountManager.get (this).getAccounts ();
			// Fallback name uses the last four digits of the current milliseconds, e.g. 1234567
			// gives "Android-4567"; leading zeros drop, so 1230045 gives "Android-45".
			String szEmail = "Android-" + System.currentTimeMillis () % 10000;
			for (Account account : accounts) {
				String acLowerName = account.name.toLowerCase ();
				if (acLowerName.endsWith ("@gmail.com")) {
					int index = acLowerName.indexOf ("@gmail.com");
					szEmail = account.name.substring (0, index);
				}
			}
			etLoginName.setText (szEmail);

			if (IsShowLoginCode ())
			{
				// The code field accepts at most 4 characters.
				int maxLength = 4;
				InputFilter[] fArray = new InputFilter [1];
				fArray [0] = new InputFilter.LengthFilter (maxLength);
				etLoginCode.setFilters (fArray);

				etLoginCode.setText ("");

				if (m_nSelectDeviceIndex >= 0) etLoginCode.requestFocus ();
			}
			else
			{
				// With the code hidden there is nothing to type, so the form and button go away
				// and onPostResume connects on its own.
				tvIPAddress.setVisibility (View.GONE);
				etIPAddress.setVisibility (View.GONE);
				tvLoginName.setVisibility (View.GONE);
				etLoginName.setVisibility (View.GONE);
				tvLoginCode.setVisibility (View.GONE);
				etLoginCode.setVisibility (View.GONE);
				// The hidden field still holds the fixed code.
				etLoginCode.setText ("5885");

				btnConnect.setVisibility (View.GONE);
			}

			btnConnect.setOnClickListener (new View.OnClickListener ()
			{
				@Override
				public void onClick (View v)
				{
					// The dialog is stored in pd before the thread starts, because the thread
					// dismisses pd.
					pd = ProgressDialog.show (Login.this, "", getString (R.string.STR_IDX_CONNECTING));
					ConnectThread (null, "Connect", pd);
				}
			});
		}
		else
		{
			Log.e ("AWSENDER", "Login:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)");
			this.finish ();
		}
	}

	@Override
	protected void onResume ()
	{
		Log.v ("AWSENDER", "Login:: OnResume()");

		super.onResume ();
	}

	@Override
	protected void onPause ()
	{
		Log.v ("AWSENDER", "Login:: OnPause()");

		super.onPause ();
	}

	@Override
	protected void onRestart ()
	{
		Log.v ("AWSENDER", "Login:: OnRestart()");

		super.onRestart ();
	}

	@Override
	protected void onPostCreate (Bundle savedInstanceState)
	{
		Log.v ("AWSENDER", "Login:: OnPostCreate()");

		super.onPostCreate (savedInstanceState);
	}

	@Override
	protected void onStart ()
	{
		Log.v ("AWSENDER", "Login:: OnStart()");

		super.onStart ();
	}

	@Override
	protected void onStop ()
	{
		Log.v ("AWSENDER", "Login:: OnStop()");

		super.onStop ();
	}

	@Override
	protected void onPostResume ()
	{
		Log.v ("AWSENDER", "Login:: OnPostResume()");

		super.onPostResume ();

		// Without a login code, connect automatically once after creation
		if (fromOnCreate && !IsShowLoginCode ())
		{
			fromOnCreate = false;

			pd = ProgressDialog.show (Login.this, "", getString (R.string.STR_IDX_CONNECTING));
			ConnectThread (null, "Connect", pd);
		}
	}

	@Override
	protected void onDestroy ()
	{
		Log.v ("AWSENDER", "Login:: onDestroy()");

		super.onDestroy ();
	}

	protected void ConnectThread (ThreadGroup group, String thrdName, final ProgressDialog progressDlg)
	{
		Thread myThread = new Thread (group, thrdName)
		{
			public void run ()
			{
				Log.v ("AWSENDER", "Login:: Start ConnectThread...");

				InetAddress addrDevice;

				String szLoginCode;

				// Inputs are read once on this worker thread; with the code hidden the fixed code
				// is used instead of the field.
				if (IsShowLoginCode ())
					szLoginCode = etLoginCode.getText ().toString ();
				else
					szLoginCode = "5885";

				String szLoginName = etLoginName.getText ().toString ();

				String szIP = etIPAddress.getText ().toString ();

				try
				{
					// Accepts a literal address or a host name; a name may need a network lookup,
					// which stays off the UI thread here.
					addrDevice = InetAddress.getByName (szIP);
				}
				catch (UnknownHostException e)
				{
					// With the form hidden, the error goes to the scan screen's context and this
					// activity closes; with the form shown, it appears here so the user can edit
					// and retry.
					pd.dismiss ();

					if (!IsShowLoginCode ())
					{
						Global.MessageBox (Global.m_DeviceScanContext, getString (R.string.STR_IDX_ERROR), getString (R.string.STR_IDX_HOST_UNKNOWN),
											0, true, false);
						Login.this.finish ();
					}
					else
					{
						Global.MessageBox (Login.this, getString (R.string.STR_IDX_ERROR), getString (R.string.STR_IDX_HOST_UNKNOWN),
											0, true, false);
					}
					return;
				}

				// Get device capability through the IP if no device was selected
				if (Login.m_nSelectDeviceIndex == -1)
				{
					try
					{
						// On success this replaces WPSClientAdapter.DevAnnounce, which the check
						// below reads; on failure the adapter keeps its previous record.
						InitDeviceCapThruIP (addrDevice);
					}
					catch (WPSException e2)
					{
						pd.dismiss ();

						if (!IsShowLoginCode ())
						{
							Global.MessageBox (Global.m_DeviceScanContext, getString (R.string.STR_IDX_ERROR),
												getString (R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET), 0, true, false);
							Login.this.finish ();
						}
						else
						{
							Global.MessageBox (Login.this, getString (R.string.STR_IDX_ERROR),
												getString (R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET), 0, true, false);
						}
						return;
					}

					if (WPSClientAdapter.DevAnnounce.Disable_Login_Code != 0)
					{
						//If Disable Login Code, Force hotKey to "5885"
						szLoginCode = "5885";
					}
				}

				try
				{
					String szAPPName = getString (R.string.app_name);

					// Client type sent at login, chosen by application name
					int nClientType = 10;
					if (szAPPName.toLowerCase ().contains ("mobishow") || szAPPName.toLowerCase ().contains ("mobishow-pro"))
					{
						nClientType = 20;
					}
					else
					{
						if (szAPPName.toLowerCase ().contains ("photo sender"))
						{
							nClientType = 40;
						}
					}

					// A WPSException here skips everything after it, so deviceIP and the saved
					// address only change after a successful login.
					Global.wpsClient.Login (addrDevice, szLoginName, szLoginCode, 20, nClientType, 10, false);
					Global.wpsClient.deviceIP = szIP;

					// The isShowing check avoids dismissing a dialog that is already gone.
					if (pd.isShowing()) pd.dismiss ();

					// Save last valid IP
					SharedPreferences.Editor settingsEditor = m_Settings.edit ();
					settingsEditor.putString ("LastConnectionIP", szIP);
					settingsEditor.commit ();

					boolean bStartActivity = false;
					Intent intent = new Intent ();
					// Next screen by name prefix: "equiview" or "internal sender" go to Screen
					// only if the frame buffer server is ready, "photo sender" to PhotoPreview,
					// and any other name to Function.
					if (szAPPName.toLowerCase ().startsWith ("equiview") || szAPPName.toLowerCase ().startsWith ("internal sender"))
					{
						boolean bIsScreenCapOK = Tools.prepareFBServer (Login.this);
						if (bIsScreenCapOK)
						{
							Tools.CreatePreference (Login.this);
							Tools.SetPreference ();
							intent.setClass (Login.this, Screen.class);
							bStartActivity = true;
						}
						else
						{
							// Screen capture unavailable: log out from the receiver
							if (Global.wpsClient != null)
							{
								Global.wpsClient.CleanUpInput ();
								Global.wpsClient.Logout ();
							}
							Global.MessageBox (IsShowLoginCode () ? Login.this : Global.m_DeviceScanContext,
												getString (R.string.STR_IDX_ERROR), getString (R.string.STR_IDX_CANT_READ_FB),
												0, true, false);
							bStartActivity = false;
						}
					}
					else
					{
						if (szAPPName.toLowerCase ().startsWith ("photo sender"))
						{
							if (com.telverel.wps.Global.bGetJpegDirectly)
							{
								Log.w ("AWSENDER", "Login:: GetJpegDirectly option can't use in Photo activity! Auto disable it.");
								com.telverel.wps.Global.bGetJpegDirectly = false;
							}

							intent.setClass (Login.this, PhotoPreview.class);
							bStartActivity = true;
						}
						else
						{
							intent.setClass (Login.this, Function.class);
							bStartActivity = true;
						}
					}
					Log.v ("AWSENDER", "Login:: Start Function activity");

					if (bStartActivity) startActivity (intent);

					// In automatic mode this activity closes even when no activity was started;
					// with the form shown it stays for another try.
					if (!IsShowLoginCode ()) Login.this.finish ();
				}
				catch (WPSException e)
				{
					pd.dismiss ();
					if (!IsShowLoginCode ())
					{
						Login.this.finish ();
						Global.wpsClient.ShowErrorMessage (Global.m_DeviceScanContext, e);
					}
					else
					{
						Global.wpsClient.ShowErrorMessage (Login.this, e);
					}
				}
			}
		};
		myThread.start ();
	}

	/**
	 * Asks the device at addrDevice for its announce record, passing 5 as the last argument, and
	 * stores the record as WPSClientAdapter.DevAnnounce only when the call returns; a WPSException
	 * goes to the caller, where ConnectThread reports it.
	 */
	protected void InitDeviceCapThruIP (InetAddress addrDevice) throws WPSException
	{
		Log.v ("AWSENDER", "Login:: InitDeviceCapThruIP()");

		DevAnnounceType DevAnnounce = new DevAnnounceType ();
		Global.wpsClient.GetDevAnnounceThruIP (addrDevice, DevAnnounce, 5);
		WPSClientAdapter.DevAnnounce = DevAnnounce;
	}

	/**
	 * No selection (-1) always shows the code; an empty scan list hides it; otherwise the selected
	 * entry decides, e.g. Disable_Login_Code 0 shows it and 1 hides it.
	 */
	protected boolean IsShowLoginCode ()
	{
		Log.v ("AWSENDER", "Login:: IsShowLoginCode()");

		if (m_nSelectDeviceIndex == -1)
			return true;
		else
		{
			if (DeviceScan.vecDevAnnounce.size () == 0)
				return false;
			else
				return (DeviceScan.vecDevAnnounce.get (m_nSelectDeviceIndex).Disable_Login_Code == 0);
		}
	}

}
