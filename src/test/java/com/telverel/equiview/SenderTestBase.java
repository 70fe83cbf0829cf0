/*
 * Base for the Robolectric tests that run the app against a Receiver on loopback. Before each
 * test, the receiver starts and its lines are collected in `received`, and an accelerometer is
 * added. After each test, the shared client logs out and the receiver closes. The helpers follow
 * the app's path: opened, then openScan, then searched for DeviceScan; manualLogin and connect for
 * Login; and openScreen, which goes through both to reach Screen. The app's work runs on worker
 * threads that post back to the UI thread, so waits poll and also run the main looper.
 */
package com.telverel.equiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Receiver;

/**
 * Runs the app as Android joins it, against the receiver stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SenderTestBase
{
	/**
	 * The receiver adds lines from its own threads while tests stream over the list. A
	 * copy-on-write list lets both happen without a ConcurrentModificationException.
	 */
	protected final List<String> received = new CopyOnWriteArrayList<String> ();
	/**
	 * Each line the receiver logs, such as "frame …", "stop", "logout" or "audio N bytes", is
	 * appended here.
	 */
	protected final Receiver receiver = new Receiver (received::add);
	protected DeviceScan scan;

	@Before
	public void startReceiver () throws Exception
	{
		receiver.start ();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication ().getSystemService (Context.SENSOR_SERVICE);
		// Robolectric's SensorManager starts with no sensors, so
		// getDefaultSensor(TYPE_ACCELEROMETER) would return null without this.
		shadowOf (sensors).addSensor (ShadowSensor.newInstance (Sensor.TYPE_ACCELEROMETER));
	}

	@After
	public void stopAll () throws Exception
	{
		// Global.wpsClient is static and outlives the test, so any session the test left open is
		// ended here.
		if (Global.wpsClient != null)
			Global.wpsClient.Logout ();
		receiver.close ();
	}

	protected static void idle (long millis)
	{
		// This runs main-looper tasks due within the span and moves the looper's clock forward.
		// idle(0) runs only what is due now.
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (millis));
	}

	protected static void waitFor (BooleanSupplier condition) throws InterruptedException
	{
		// 400 rounds of 25 ms is about ten seconds. Each round runs the main looper, so that
		// results posted with runOnUiThread, such as MessageBox dialogs, can appear.
		for (int i = 0; i < 400 && !condition.getAsBoolean (); i++)
		{
			Thread.sleep (25);
			idle (0);
		}
		// The condition is checked once more, so a timeout fails here with "timed out" instead of
		// letting the test go on.
		assertTrue ("timed out", condition.getAsBoolean ());
		// This runs anything posted just as the condition turned true.
		idle (0);
	}

	/** Opens DeviceScan, whose search starts when its 500 ms timer ends. */
	protected DeviceScan opened (Intent intent)
	{
		// setup() takes the activity through create, start and resume. The result is kept in scan
		// for the other helpers and tests.
		return scan = Robolectric.buildActivity (DeviceScan.class, intent).setup ().get ();
	}

	protected DeviceScan openScan (Intent intent)
	{
		opened (intent);
		// 500 ms of looper time lets DeviceScan's timer fire and start the search.
		idle (500);
		return scan;
	}

	protected DeviceScan searched () throws InterruptedException
	{
		openScan (null);
		// The search ends by enabling the Search button again, so this returns once the search is
		// over.
		waitFor (() -> scan.findViewById (R.id.ButtonSearchDevice).isEnabled ());
		return scan;
	}

	/** The dialog in front, progress dialogs aside; null when there is none. */
	protected static AlertDialog dialog ()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog ();
		// ProgressDialog is a subclass of AlertDialog, so it is filtered out. A latest dialog that
		// was dismissed also gives null.
		return dialog != null && dialog.isShowing () && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	protected static String message ()
	{
		return dialog () == null ? null : shadowOf (dialog ()).getMessage ().toString ();
	}

	/** Opens the activity that the given one started, checking its class. */
	protected static <T extends Activity> T next (Activity from, Class<T> activityClass)
	{
		// getNextStartedActivity removes the intent it returns, so each started activity is opened
		// at most once.
		Intent intent = shadowOf (from).getNextStartedActivity ();
		assertEquals (activityClass.getName (), intent.getComponent ().getClassName ());
		return Robolectric.buildActivity (activityClass, intent).setup ().get ();
	}

	/** Menu "connect manually" on DeviceScan. */
	protected Login manualLogin (String address) throws InterruptedException
	{
		// Menu item id 0 is connect manually.
		shadowOf (opened (null)).clickMenuItem (0);
		Login login = next (scan, Login.class);
		if (address != null)
			((EditText) login.findViewById (R.id.EditTextIPAddress)).setText (address);
		return login;
	}

	/** Connect, and wait until Login is done: it opened Screen, or showed an error. */
	protected static void connect (Login login, String code) throws InterruptedException
	{
		((EditText) login.findViewById (R.id.EditTextLoginCode)).setText (code);
		login.findViewById (R.id.ButtonConnect).performClick ();
		// peekNextStartedActivity leaves the intent queued for next(). The wait also requires the
		// progress dialog `pd` to be gone, so that Login has finished its work.
		waitFor (() -> !login.pd.isShowing () && (dialog () != null || shadowOf (login).peekNextStartedActivity () != null));
	}

	protected Screen openScreen () throws InterruptedException
	{
		Login login = manualLogin ("127.0.0.1");
		// receiver.code is the code the receiver accepts.
		connect (login, receiver.code);
		return next (login, Screen.class);
	}

	/** The item at this position of the Screen menu's submenu or item at that position. */
	protected static MenuItem menuItem (Screen screen, int menuPosition, int subMenuPosition)
	{
		// A fresh RoboMenu is filled by Screen's own onCreateOptionsMenu, so the items match what
		// the user would see.
		RoboMenu menu = new RoboMenu (screen);
		screen.onCreateOptionsMenu (menu);
		MenuItem item = menu.getItem (menuPosition);
		return subMenuPosition < 0 ? item : item.getSubMenu ().getItem (subMenuPosition);
	}

	protected long count (String prefix)
	{
		return received.stream ().filter (line -> line.startsWith (prefix)).count ();
	}

	/** The last line received that starts with prefix, once one has come. */
	protected String last (String prefix) throws InterruptedException
	{
		waitFor (() -> count (prefix) > 0);
		// The waitFor above ensures at least one match, so get() has an element. reduce((a, b) ->
		// b) keeps the last one.
		return received.stream ().filter (line -> line.startsWith (prefix)).reduce ((a, b) -> b).get ();
	}
}
