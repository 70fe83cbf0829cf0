/* Replacement, written for this project, of the maker's sender library (com.telverel.wps), which can't be had. */
package com.telverel.wps;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Records the phone's sound and sends it to the receiver as raw PCM, one UDP datagram a packet.
 */
public class AudioSender
{
	private volatile boolean m_bSending = false;

	public AudioSender () throws WPSException
	{
	}

	/**
	 * Starts sending to szIP:nPort, nPacketSize bytes a datagram. Returns below 0 when the sound
	 * can't be recorded.
	 */
	public int StartAudioSender (String szIP, short nPort, final int nRate, final int nChannels, final int nBits, final int nPacketSize) throws WPSException
	{
		int nChannelConfig = nChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int nEncoding = nBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int nMinBuffer = AudioRecord.getMinBufferSize (nRate, nChannelConfig, nEncoding);
		if (nMinBuffer <= 0)
			return -1;
		final AudioRecord recorder = new AudioRecord (MediaRecorder.AudioSource.MIC, nRate, nChannelConfig, nEncoding, Math.max (nMinBuffer, nPacketSize));
		if (recorder.getState () != AudioRecord.STATE_INITIALIZED)
		{
			recorder.release ();
			return -1;
		}
		final DatagramSocket socket;
		final InetSocketAddress target = new InetSocketAddress (szIP, nPort & 0xFFFF);
		try
		{
			socket = new DatagramSocket ();
		}
		catch (IOException e)
		{
			recorder.release ();
			throw new WPSException ("Can't send the sound: " + e.getMessage ());
		}
		recorder.startRecording ();
		m_bSending = true;
		new Thread ("AudioSender")
		{
			public void run ()
			{
				byte[] buffer = new byte[nPacketSize];
				long nStart = System.currentTimeMillis (), nBytes = 0;
				int nBytesPerSecond = nRate * nChannels * nBits / 8;
				try
				{
					while (m_bSending)
					{
						int n = recorder.read (buffer, 0, buffer.length);
						if (n <= 0)
							break;
						socket.send (new DatagramPacket (buffer, n, target));
						// Never ahead of the sound's own time
						nBytes += n;
						long nAhead = nStart + nBytes * 1000 / nBytesPerSecond - System.currentTimeMillis ();
						if (nAhead > 0)
							Thread.sleep (nAhead);
					}
				}
				catch (Exception e)
				{
					Log.e ("AWSENDER", "AudioSender:: " + e);
				}
				m_bSending = false;
				recorder.stop ();
				recorder.release ();
				socket.close ();
			}
		}.start ();
		return 0;
	}

	public boolean IsAudioSending ()
	{
		return m_bSending;
	}

	public void StopAudioSender ()
	{
		m_bSending = false;
	}
}
