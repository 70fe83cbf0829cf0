package com.telverel.equiview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host here, Robolectric, as Android starts it: MainApplication, then the
 * launcher activity DeviceScan, whose receiver search runs against whatever receiver answers
 * (the stand-in: java -cp target/classes standin.Receiver). Prints what the screen then shows.
 * Run it alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start () throws Exception
	{
		DeviceScan scan = Robolectric.buildActivity (DeviceScan.class).setup ().get ();
		SenderTestBase.idle (500);
		// The search ends by enabling the Search button
		SenderTestBase.waitFor (() -> scan.findViewById (R.id.ButtonSearchDevice).isEnabled ());
		AlertDialog dialog = SenderTestBase.dialog ();
		ListAdapter list = scan.getListAdapter ();
		System.out.println ("== " + scan.getTitle () + ": " + ((android.widget.TextView) scan.findViewById (R.id.TextViewPrompt)).getText ());
		for (int i = 0; list != null && i < list.getCount (); i++)
			System.out.println ("   " + list.getItem (i));
		if (dialog != null)
			System.out.println ("   [" + shadowOf (dialog).getTitle () + "] " + shadowOf (dialog).getMessage ());
	}
}
