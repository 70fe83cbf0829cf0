package com.telverel.equiview;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Kept started by the sender library while it sends the screen, so that the sender keeps running
 * behind other apps.
 */
public class ScreenCapService extends Service
{
	@Override
	public IBinder onBind (Intent intent)
	{
		return null;
	}
}
