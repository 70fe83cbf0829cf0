/*
 * Tests DeviceScan as Robolectric runs it against the loopback Receiver that SenderTestBase
 * starts. They cover the start (the capture programs copied, the start logged), the search and how
 * it fills the list, the error paths, and the two ways to reach Login: a tapped list row or an
 * "ip" extra. They also cover the options menu (connect manually, About, problem log, exit) and
 * the back key. Each test opens its own DeviceScan through the base class helpers, which keep it
 * in `scan`.
 */
package com.telverel.equiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

public class DeviceScanTest extends SenderTestBase
{
	@Test
	public void startCopiesTheCapturePrograms () throws Exception
	{
		// The application object is created before any activity, so these files already exist by
		// the time the test body runs.
		File files = RuntimeEnvironment.getApplication ().getFilesDir ();
		assertTrue (new File (files, "awscreencap").isFile ());
		assertTrue (new File (files, "busybox").isFile ());
		// Executable, and writable by the app alone
		for (String program : new String[] { "awscreencap", "busybox" })
			assertEquals ("rwxr-xr-x", PosixFilePermissions.toString (Files.getPosixFilePermissions (new File (files, program).toPath ())));
		// ShadowLog keeps every android.util.Log call made during the test, so the start line can
		// be found by its tag and prefix.
		assertTrue (ShadowLog.getLogsForTag ("AWSENDER").stream ().anyMatch (log -> log.msg.startsWith ("EquiView AWSENDER Log Start at: ")));
		// opened(null) builds DeviceScan with no intent, which is how the launcher would start it.
		assertEquals ("EquiView", opened (null).getTitle ());
	}

	@Test
	public void searchListsTheReceiversThatEquiViewIsMadeFor () throws Exception
	{
		// searched() returns only once the search has enabled the Search button again, so the list
		// is final here.
		ListAdapter list = searched ().getListAdapter ();
		assertEquals (1, list.getCount ());
		// The row shows the receiver's address followed by its name in parentheses.
		assertEquals ("127.0.0.1 (AcerProjector-StandIn)", list.getItem (0));
		assertNull (dialog ());

		// Once the receiver is closed, a second search finds nothing: the list is emptied and a
		// dialog is shown in its place.
		receiver.close ();
		scan.findViewById (R.id.ButtonSearchDevice).performClick ();
		// The search runs off the UI thread and its dialog is posted back, so a single idle isn't
		// enough to see it.
		waitFor (() -> dialog () != null);
		assertEquals (0, scan.getListAdapter ().getCount ());
		assertEquals ("No receiver found", shadowOf (dialog ()).getTitle ());
	}

	/** DeviceScan on a phone with no network address. */
	public static class OfflineScan extends DeviceScan
	{
		@Override
		public String getLocalIpAddress ()
		{
			// A null address is the only change from DeviceScan; the search reports it as a
			// network error.
			return null;
		}
	}

	@Test
	public void withoutANetworkTheNetworkErrorIsShown () throws Exception
	{
		scan = Robolectric.buildActivity (OfflineScan.class).setup ().get ();
		// 500 ms of looper time lets the search timer fire.
		idle (500);
		assertEquals ("Network error", shadowOf (dialog ()).getTitle ());
		// The Search button is enabled again, so the user can retry.
		assertTrue (scan.findViewById (R.id.ButtonSearchDevice).isEnabled ());
	}

	@Test
	public void aReceiverThatTheFilterLeavesOutIsNotKeptForTheTap () throws Exception
	{
		// The receiver announces a name that the search filter leaves out.
		receiver.ssid = "OtherProjector";
		searched ();
		// List positions are indexes of vecDevAnnounce: both leave the receiver out
		assertEquals (0, scan.getListAdapter ().getCount ());
		assertEquals (0, DeviceScan.vecDevAnnounce.size ());
	}

	@Test
	public void aTapOpensLoginForTheReceiverTapped () throws Exception
	{
		searched ();
		// This taps row 0, the only receiver found.
		shadowOf (scan.getListView ()).performItemClick (0);
		Login login = next (scan, Login.class);
		EditText address = (EditText) login.findViewById (R.id.EditTextIPAddress);
		// Login receives the tapped receiver's address and locks the field, so that address can't
		// be changed.
		assertEquals ("127.0.0.1", address.getText ().toString ());
		assertFalse (address.isEnabled ());
	}

	@Test
	public void anIpExtraGoesStraightToLogin () throws Exception
	{
		// With an "ip" extra there is no list: DeviceScan checks that address and, since the
		// receiver answers there, finishes and starts Login.
		openScan (new Intent ().putExtra ("ip", "127.0.0.1"));
		assertTrue (scan.isFinishing ());
		assertEquals (Login.class.getName (), shadowOf (scan).getNextStartedActivity ().getComponent ().getClassName ());
	}

	@Test
	public void anIpExtraWhereNothingAnswersShowsTheError () throws Exception
	{
		openScan (new Intent ().putExtra ("ip", "127.0.0.2"));
		assertEquals (scan.getString (R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET), message ());
		assertTrue (scan.findViewById (R.id.ButtonSearchDevice).isEnabled ());
		assertFalse (scan.isFinishing ());
	}

	@Test
	public void connectManuallyFillsInTheLastAddress () throws Exception
	{
		// This is the same preference file, "SPhone2TV-Pref", that Login writes LastConnectionIP
		// to after a successful connect.
		RuntimeEnvironment.getApplication ().getSharedPreferences ("SPhone2TV-Pref", 0).edit ().putString ("LastConnectionIP", "127.0.0.1").commit ();
		EditText address = (EditText) manualLogin (null).findViewById (R.id.EditTextIPAddress);
		assertEquals ("127.0.0.1", address.getText ().toString ());
		// Unlike the tapped case, the address field stays editable.
		assertTrue (address.isEnabled ());
	}

	@Test
	public void aboutShowsTheVersion () throws Exception
	{
		// Menu item id 1 is About.
		shadowOf (opened (null)).clickMenuItem (1);
		assertTrue (message ().startsWith ("Version: 1.0 "));
	}

	@Test
	public void problemLogOpensTheMailChooserWithTheReport () throws Exception
	{
		// Menu item id 2 sends the problem log: a chooser that wraps a mail intent carrying a text
		// report and the log file as an attachment.
		shadowOf (opened (null)).clickMenuItem (2);
		Intent chooser = shadowOf (scan).getNextStartedActivity ();
		assertEquals (Intent.ACTION_CHOOSER, chooser.getAction ());
		Intent mail = chooser.getParcelableExtra (Intent.EXTRA_INTENT);
		String report = mail.getStringExtra (Intent.EXTRA_TEXT);
		assertTrue (report.contains ("EquiView Version: 1.0") && report.contains ("Resolution: "));
		assertEquals ("file:///sdcard/AWSENDERLog.txt", mail.getParcelableExtra (Intent.EXTRA_STREAM).toString ());
	}

	@Test
	public void backAndExitCloseDeviceScan () throws Exception
	{
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication ().getSystemService (Context.WIFI_SERVICE);
		opened (null);
		// DeviceScan holds one Wi-Fi lock while it is open.
		assertEquals (1, shadowOf (wifi).getActiveLockCount ());
		// The server is started here, so that the back key can be seen to stop it.
		Tools.prepareFBServer (scan);
		assertTrue (Tools.isFBServerRunning (scan));
		// Back finishes DeviceScan, stops the capture server and releases the Wi-Fi lock.
		scan.onKeyDown (KeyEvent.KEYCODE_BACK, new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue (scan.isFinishing ());
		assertFalse (Tools.isFBServerRunning (scan));
		assertEquals (0, shadowOf (wifi).getActiveLockCount ());

		// Menu item id 5, Exit, also finishes a newly opened DeviceScan.
		shadowOf (opened (null)).clickMenuItem (5);
		assertTrue (scan.isFinishing ());
	}
}
