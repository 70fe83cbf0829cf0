/* Replacement, written for this project, of the maker's helper library (com.telverel.util): its Wi-Fi lock. */
package com.telverel.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps Wi-Fi awake while held.
 */
public class WifiLock
{
	private WifiManager.WifiLock m_Lock;

	public WifiLock (Context context, String szTag)
	{
		WifiManager wifiManager = (WifiManager) context.getApplicationContext ().getSystemService (Context.WIFI_SERVICE);
		m_Lock = wifiManager.createWifiLock (szTag);
	}

	public void acquire ()
	{
		m_Lock.acquire ();
	}

	public void release ()
	{
		m_Lock.release ();
	}
}
