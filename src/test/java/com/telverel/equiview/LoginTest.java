/*
 * Tests Login's connect against the loopback Receiver: a good code, a receiver that needs no code,
 * and each error path. A good connect starts Screen, sends the code to the receiver, saves the
 * address in the preferences and sets it on Global.wpsClient. Errors show a dialog, and Screen is
 * never started. The connect runs on a worker thread, so each case waits through connect() or
 * waitFor().
 */
package com.telverel.equiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

import java.io.File;

public class LoginTest extends SenderTestBase
{
	@Test
	public void connectLogsInSavesTheAddressAndOpensScreen () throws Exception
	{
		Login login = manualLogin ("127.0.0.1");
		connect (login, "1234");
		assertEquals (Screen.class.getName (), shadowOf (login).getNextStartedActivity ().getComponent ().getClassName ());
		// The receiver logs each login with the code it got and whether it accepted it.
		assertTrue (last ("login").endsWith (" code 1234 client 10 accepted"));
		assertEquals ("127.0.0.1", login.getSharedPreferences ("SPhone2TV-Pref", 0).getString ("LastConnectionIP", null));
		assertEquals ("127.0.0.1", Global.wpsClient.deviceIP);
	}

	@Test
	public void aReceiverWithoutLoginCodesIsConnectedByItself () throws Exception
	{
		// The receiver announces that it needs no login code, so Login hides Connect and logs in
		// by itself.
		receiver.disableLoginCode = 1;
		searched ();
		shadowOf (scan.getListView ()).performItemClick (0);
		Login login = next (scan, Login.class);
		assertEquals (View.GONE, login.findViewById (R.id.ButtonConnect).getVisibility ());
		// That automatic login runs off the UI thread, so the test waits until an activity has
		// been started.
		waitFor (() -> shadowOf (login).peekNextStartedActivity () != null);
		assertEquals (Screen.class.getName (), shadowOf (login).getNextStartedActivity ().getComponent ().getClassName ());
		// The receiver logs a code of its own in the place of a typed one.
		assertTrue (last ("login").endsWith (" code 5885 client 10 accepted"));
		assertTrue (login.isFinishing ());
	}

	@Test
	public void connectErrorsEndInTheirDialogAndNoScreen () throws Exception
	{
		// "[::1" is an IPv6 literal with no closing bracket, so the host lookup fails before
		// anything is sent.
		Login login = manualLogin ("[::1");
		connect (login, "1234");
		assertEquals (login.getString (R.string.STR_IDX_HOST_UNKNOWN), message ());

		dialog ().dismiss ();
		// Each case gets a fresh Login from a new DeviceScan, after the previous error dialog has
		// been dismissed.
		connect (login = manualLogin ("127.0.0.2"), "1234");
		assertEquals (login.getString (R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET), message ());

		dialog ().dismiss ();
		connect (login = manualLogin ("127.0.0.1"), "9999");
		// The refusal reaches the user as this dialog text, and the receiver logs the refused
		// code.
		assertEquals ("The receiver refused the login code.", message ());
		assertTrue (last ("login").endsWith (" code 9999 client 10 refused"));

		// Without the capture program, the frame buffer can't be read: the session is closed again
		dialog ().dismiss ();
		// StartFBServer starts only when the program file exists, so here the frame buffer can't
		// be opened. The same Login then connects again, this time with the right code.
		new File (login.getFilesDir (), "awscreencap").delete ();
		connect (login, "1234");
		assertEquals (login.getString (R.string.STR_IDX_CANT_READ_FB), message ());
		// The logout comes from a worker thread. Exactly one is expected, because the refused
		// login before it opened no session.
		waitFor (() -> count ("logout") == 1);
		assertNull (shadowOf (login).getNextStartedActivity ());
	}
}
