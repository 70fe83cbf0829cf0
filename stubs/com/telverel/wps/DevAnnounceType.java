/* Replacement, written for this project, of the maker's sender library (com.telverel.wps), which can't be had. */
package com.telverel.wps;

import java.net.InetAddress;

/**
 * What a receiver announces of itself. The SSID and the Model flags are fixed-size, zero-padded
 * fields: Model[13] == '1' the receiver splits its screen, Model[19] == '1' it supports Android
 * senders.
 */
public class DevAnnounceType
{
	public InetAddress IP_Address;
	public byte[] Device_SSID_Name = new byte[32];
	public byte[] Model = new byte[32];
	/** Not 0: the receiver takes no login code. */
	public int Disable_Login_Code;
}
