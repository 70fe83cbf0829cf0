/*
 * Tests Screen on a session that openScreen() logs into on the loopback Receiver. The receiver
 * logs each frame as a line such as "frame 480x800 rotation 0 codec JPEG quality 85 scale 1 split
 * full N bytes", so the tests check what was sent by reading those lines. The tests cover play and
 * stop, the rotation, quality and maximum-resolution menus and whether a later Screen keeps them,
 * the receiver's colour depth and scaler, rotation from the accelerometer, zoom, the benchmark,
 * back, the licence reminder and audio. Frames are produced by WPSUtilJniWrapper's 480x800, 32-bit
 * frame buffer.
 */
package com.telverel.equiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenTest extends SenderTestBase
{
	/** Play, and wait for the first frame that comes after. */
	private String play (Screen screen) throws InterruptedException
	{
		// Clearing first makes last("frame") return a frame sent after this play, not one left
		// over from before.
		received.clear ();
		screen.findViewById (R.id.ImageButtonPlay).performClick ();
		return last ("frame");
	}

	/** Wait for a frame that holds this text. */
	private void frameWith (String text) throws InterruptedException
	{
		// This matches anywhere in a frame line, so a part such as " quality 100 " can be checked
		// on its own.
		waitFor (() -> received.stream ().anyMatch (line -> line.startsWith ("frame") && line.contains (text)));
	}

	/** Stop, and open the next Screen of the same session. */
	private Screen nextScreen (Screen screen) throws InterruptedException
	{
		// Waiting for the receiver's "stop" makes sure the old Screen is done. The new Screen
		// reuses the logged-in Global.wpsClient without a new login.
		screen.findViewById (R.id.ImageButtonStop).performClick ();
		waitFor (() -> count ("stop") == 1);
		return Robolectric.buildActivity (Screen.class).setup ().get ();
	}

	@Test
	public void playSendsTheScreenAndStopStopsIt () throws Exception
	{
		Application app = RuntimeEnvironment.getApplication ();
		Screen screen = openScreen ();
		assertNull (dialog ());
		// These controls are hidden in this build.
		for (int id : new int[] { R.id.ImageButtonPause, R.id.ImageButtonZoom, R.id.ImageButtonPlay1, R.id.TextViewSplit4 })
			assertEquals (View.GONE, screen.findViewById (id).getVisibility ());

		// The first frame is the full 480x800 buffer, unrotated, in JPEG at quality 85 and scale
		// 1.
		assertTrue (play (screen).matches ("frame 480x800 rotation 0 codec JPEG quality 85 scale 1 split full \\d+ bytes"));
		waitFor (() -> count ("frame") >= 3);
		// Play is disabled while frames are being sent.
		assertFalse (screen.findViewById (R.id.ImageButtonPlay).isEnabled ());
		assertEquals (ScreenCapService.class.getName (), shadowOf (app).getNextStartedService ().getComponent ().getClassName ());

		screen.findViewById (R.id.ImageButtonStop).performClick ();
		// If no frame arrives within 300 ms after Stop, sending has really ended rather than just
		// slowed.
		long frames = count ("frame");
		Thread.sleep (300);
		assertEquals (frames, count ("frame"));
		assertEquals ("stop", last ("stop"));
		assertNotNull (shadowOf (app).getNextStoppedService ());
		assertTrue (screen.findViewById (R.id.ImageButtonPlay).isEnabled ());
	}

	/** While playing, a menu choice changes the frames sent, and the next Screen keeps it. */
	private void assertChoiceChangesTheFramesAndIsBack (int menu, int position, String frame) throws InterruptedException
	{
		Screen screen = openScreen ();
		play (screen);
		// The item comes from menuItem(), so the test calls Screen's handler directly instead of
		// opening the menu.
		screen.onOptionsItemSelected (menuItem (screen, menu, position));
		frameWith (frame);

		// The choice shows in the next Screen's first frame, so it was saved and not only applied
		// to this Screen.
		assertTrue (play (nextScreen (screen)).contains (frame));
	}

	@Test
	public void rotateTurnsTheFramesAndIsBackOnTheNextScreen () throws Exception
	{
		// Menu 0, item 2 rotates by 90 degrees, which swaps the frame's width and height.
		assertChoiceChangesTheFramesAndIsBack (0, 2, "frame 800x480 rotation 90 ");
	}

	@Test
	public void qualityChangesTheFramesAndIsBackOnTheNextScreen () throws Exception
	{
		assertChoiceChangesTheFramesAndIsBack (1, 0, " quality 100 ");
	}

	@Test
	public void maximumResolutionCapsTheFramesAndIsBackOnTheNextScreen () throws Exception
	{
		// ReadFB scales by min(1, maxW/480, maxH/800): 288x480 is the 480x800 buffer at 0.6
		// (480×0.6=288, 800×0.6=480). So the chosen cap has 0.6 as its tighter ratio.
		assertChoiceChangesTheFramesAndIsBack (2, 3, "frame 288x480 ");
	}

	@Test
	public void theReceiversCapsShapeTheSession () throws Exception
	{
		receiver.bpp = 16;
		receiver.hwScaler = true;
		Screen screen = openScreen ();
		// The receiver reports 16 bits a pixel, but getFBBPP returns 32, so Screen warns about the
		// colour depth when it opens.
		assertEquals (screen.getString (R.string.STR_IDX_SCREEN_COL_DEPTH_NOT_MATCH), message ());
		// A scaling receiver zooms the frames
		assertTrue (play (screen).contains (" scale 4 "));
	}

	@Test
	public void autoRotateFollowsTheSideThatStaysUp () throws Exception
	{
		Screen screen = openScreen ();
		play (screen);
		SensorManager sensors = (SensorManager) screen.getSystemService (Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
		// The right side up for 21 events, 100 ms apart at least: about two seconds
		for (int i = 0; i < 21; i++)
		{
			// Until the 21st event, no frame may be turned yet, so a shorter run of the same side
			// never rotates.
			assertEquals (0, received.stream ().filter (line -> line.contains ("rotation 270")).count ());
			// Gravity lies entirely along x, which puts the right side up.
			shadowOf (sensors).sendSensorEventToListeners (SensorEventBuilder.newBuilder (accelerometer, new float[] { 9.8f, 0, 0 }).build ());
			Thread.sleep (105);
		}
		// The right side up gives rotation 270, again with width and height swapped.
		frameWith ("800x480 rotation 270 ");
	}

	@Test
	public void theOrientationAnglesComeFromTheAccelerometer () throws Exception
	{
		Screen screen = openScreen ();
		final float[] angles = new float[3];
		// The test listens to the same OrientationManager that Screen uses, so it receives the
		// angles Screen works from.
		OrientationManager.startListening (new OrientationListener ()
		{
			public void onOrientationChanged (float azimuth, float pitch, float roll)
			{
				angles[0] = azimuth;
				angles[1] = pitch;
				angles[2] = roll;
			}
			public void onTopUp () {}
			public void onBottomUp () {}
			public void onLeftUp () {}
			public void onRightUp () {}
		});
		SensorManager sensors = (SensorManager) screen.getSystemService (Context.SENSOR_SERVICE);
		// This sleep keeps the event more than 100 ms after listening starts, the spacing the
		// auto-rotate test uses.
		Thread.sleep (105);
		// The top up, turned 30 degrees to the right
		shadowOf (sensors).sendSensorEventToListeners (SensorEventBuilder.newBuilder (sensors.getDefaultSensor (Sensor.TYPE_ACCELEROMETER), new float[] { 4.9f, 8.487f, 0 }).build ());
		// With x=4.9 and y=8.487, about 9.8·sin 30° and 9.8·cos 30°, the roll is atan2(4.9, 8.487)
		// ≈ 30°. With z=0 the pitch is -90°.
		assertEquals (-90, angles[1], 0.1);
		assertEquals (30, angles[2], 0.1);
	}

	@Test
	public void zoomWithoutAScalerEndsItsWaitWithFixedRotation () throws Exception
	{
		// The saved rotation is the first rotate item, a fixed rotation and not auto.
		RuntimeEnvironment.getApplication ().getSharedPreferences ("SPhone2TV-Pref", 0).edit ().putInt ("rotatedegree", Screen.ID_MENU_ITEM_0).commit ();
		Screen screen = openScreen ();
		screen.findViewById (R.id.ImageButtonZoom).performClick ();
		// getLatestDialog includes progress dialogs, which dialog() leaves out, so this waits for
		// the zoom's wait dialog to close.
		waitFor (() -> !ShadowDialog.getLatestDialog ().isShowing ());
	}

	@Test
	public void benchmarkShowsTheFramesReallySent () throws Exception
	{
		Screen screen = openScreen ();
		play (screen);
		// Playing for 2.2 s should make the benchmark's whole-second duration 2, or 3 if stopping
		// runs late.
		Thread.sleep (2200);
		screen.findViewById (R.id.ImageButtonStop).performClick ();
		last ("stop");
		long frames = count ("frame");
		// Position -1 picks menu 3 itself, the benchmark, instead of an item in a submenu.
		screen.onOptionsItemSelected (menuItem (screen, 3, -1));
		Matcher m = Pattern.compile ("Duration = 0:([23])\nAverage FPS = ([\\d.]+)\nMax FPS = (\\d+)\nMin FPS = (\\d+)").matcher (message ());
		assertTrue (message (), m.matches ());
		float average = Float.parseFloat (m.group (2));
		int max = Integer.parseInt (m.group (3)), min = Integer.parseInt (m.group (4));
		// Frames over the average: the duration, whose whole seconds the dialog shows
		assertEquals (Integer.parseInt (m.group (1)) + 0.5, frames / average, 0.5);
		assertTrue (message (), 0 < min && min <= max);
	}

	@Test
	public void backStopsLogsOutAndCloses () throws Exception
	{
		Screen screen = openScreen ();
		play (screen);
		screen.onKeyDown (KeyEvent.KEYCODE_BACK, new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue (screen.isFinishing ());
		assertEquals ("logout", last ("logout"));
		// The receiver gets "stop" immediately before "logout", so back ends the sending before it
		// ends the session.
		assertEquals ("stop", received.get (received.size () - 2));
	}

	@Test
	public void anUnlicensedSenderOnAnotherReceiverIsReminded () throws Exception
	{
		receiver.model = "00000000000000000000";
		Screen screen = openScreen ();
		// This receiver isn't covered by the licence, so Screen shows a reminder as soon as it
		// opens.
		assertEquals ("Reminder", shadowOf (dialog ()).getTitle ());
		dialog ().dismiss ();

		play (screen);
		screen.onPause ();
		// After onPause the sending continues. Five minutes of looper time lets the app's timer
		// stop it, show the vendor message and post notification 1.
		idle (5 * 60 * 1000);
		waitFor (() -> count ("stop") == 1);
		assertEquals ("Vendor EquiView application can support Vendor specific Projector only.", message ());
		NotificationManager notifications = (NotificationManager) screen.getSystemService (Context.NOTIFICATION_SERVICE);
		assertNotNull (shadowOf (notifications).getNotification (1));
	}

	@Test
	public void aSavedLicenceEndsTheReminder () throws Exception
	{
		receiver.model = "00000000000000000000";
		// A connected Wi-Fi with a MAC address is set before encLicenseType runs and before Screen
		// reads the value back.
		WifiInfo wifi = ShadowWifiInfo.newInstance ();
		shadowOf (wifi).setNetworkId (1);
		shadowOf (wifi).setMacAddress ("02:1a:2b:3c:4d:5e");
		shadowOf ((WifiManager) RuntimeEnvironment.getApplication ().getSystemService (Context.WIFI_SERVICE)).setConnectionInfo (wifi);
		PreferenceManager.getDefaultSharedPreferences (RuntimeEnvironment.getApplication ()).edit ()
			.putInt ("LicenseType", opened (null).encLicenseType (8226)).commit ();

		openScreen ();
		// Screen decodes it back to 8226, the licensed value, so no reminder is shown.
		assertEquals (8226, Global.m_LicensedType);
		assertNull (dialog ());
	}

	@Test
	public void savedAudioOptionSendsTheSoundWhilePlaying () throws Exception
	{
		// Tools.SetPreference copies this option into the sender library.
		RuntimeEnvironment.getApplication ().getSharedPreferences ("SPhone2TV-Pref", 0).edit ().putBoolean ("AudioProjection", true).commit ();
		Screen screen = openScreen ();
		play (screen);
		assertEquals ("audio 10800 bytes", last ("audio"));
		screen.findViewById (R.id.ImageButtonStop).performClick ();
		// Stop also ends the audio sending, not only the frames.
		assertFalse (screen.m_AudioSender.IsAudioSending ());
	}
}
