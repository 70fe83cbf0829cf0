/* Replacement, written for this project, of the maker's sender library (com.telverel.wps), which can't be had. */
package com.telverel.wps;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telverel.util.WPSUtilJniWrapper;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.LzoOutputStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Finds receivers, logs in to one and sends it the frames of the phone's frame buffer.
 *
 * Wire format, of this replacement's own: a receiver answers the UDP probe "WPS?" on its port
 * (1047) with its SSID (UTF), Disable_Login_Code (byte) and Model flags (UTF). Over TCP on the
 * same port the sender sends a type byte and its fields: 'L' name, code (UTF), client type (int),
 * answered by a boolean (accepted); 'C', answered by the display depth (int), hardware scaler and
 * changeable frame buffer (booleans); 'F' width, height, rotation (short), codec, quality, scale,
 * split (byte), then the length (int) and the encoded bytes; 'P' pause; 'S' stop; 'O' logout.
 */
public class WPSClient
{
	public enum STATUS
	{
		STATUS_NONE, STATUS_STOP, STATUS_PLAY_IMAGE, STATUS_PAUSE_IMAGE
	}

	public static final int CF_DEFAULT = 0;
	public static final int CF_16BPP_565 = 1;
	public static final int IC_JPEG = 0;
	public static final int IC_LZO = 1;

	static final int RECEIVER_PORT = 1047;
	private static final byte[] PROBE = { 'W', 'P', 'S', '?' };

	public int imageCodec = IC_JPEG;
	/** Set by a login: the receiver's input channel is up. */
	public boolean m_bIsInputInitial = false;
	public CmdClient m_CmdClient = new CmdClient ();

	private int m_nColorFormat = CF_DEFAULT;
	private Context m_ServiceContext = null;
	private Class<?> m_ServiceClass = null;

	private Socket m_Socket = null;
	private DataInputStream m_In;
	private DataOutputStream m_Out;
	private boolean m_bHardwareScaler, m_bFrameBufferChangeable;
	private int m_nFrameInterval = 100;

	private volatile STATUS m_Status = STATUS.STATUS_NONE;
	private volatile int m_nScale = 1, m_nDegree = 0;
	private volatile byte m_nSplit;
	private Thread m_Sender = null;

	public WPSClient () throws WPSException
	{
	}

	/**
	 * Probes the ports from nFirstPort to nLastPort at the discovery address (the setting
	 * wps.discover.address, by default this machine) and adds each receiver that answers within a
	 * second. The two flags are not used by this replacement.
	 */
	public void DeviceDiscover (Vector<DevAnnounceType> vecDevAnnounce, boolean bFlag1, boolean bFlag2, short nFirstPort, short nLastPort) throws WPSException
	{
		try (DatagramSocket socket = new DatagramSocket ())
		{
			InetAddress address = InetAddress.getByName (System.getProperty ("wps.discover.address", "127.0.0.1"));
			for (int port = nFirstPort; port <= nLastPort; port++)
				socket.send (new DatagramPacket (PROBE, PROBE.length, address, port));

			long deadline = System.currentTimeMillis () + 1000;
			for (long left; (left = deadline - System.currentTimeMillis ()) > 0;)
			{
				socket.setSoTimeout ((int) left);
				DevAnnounceType announce = new DevAnnounceType ();
				try
				{
					receiveAnnounce (socket, announce);
				}
				catch (SocketTimeoutException e)
				{
					break;
				}
				vecDevAnnounce.add (announce);
			}
		}
		catch (IOException e)
		{
			throw new WPSException ("Receiver search failed: " + e.getMessage ());
		}
	}

	/**
	 * Asks the receiver at this address for its announce, waiting nSeconds at most.
	 */
	public void GetDevAnnounceThruIP (InetAddress address, DevAnnounceType announce, int nSeconds) throws WPSException
	{
		try (DatagramSocket socket = new DatagramSocket ())
		{
			socket.connect (address, RECEIVER_PORT);
			socket.setSoTimeout (nSeconds * 1000);
			socket.send (new DatagramPacket (PROBE, PROBE.length));
			receiveAnnounce (socket, announce);
		}
		catch (IOException e)
		{
			throw new WPSException ("No receiver answers at " + address.getHostAddress () + ": " + e.getMessage ());
		}
	}

	private static void receiveAnnounce (DatagramSocket socket, DevAnnounceType announce) throws IOException
	{
		DatagramPacket packet = new DatagramPacket (new byte[512], 512);
		socket.receive (packet);
		DataInputStream in = new DataInputStream (new ByteArrayInputStream (packet.getData (), 0, packet.getLength ()));
		announce.IP_Address = packet.getAddress ();
		byte[] ssid = in.readUTF ().getBytes ("UTF-8");
		System.arraycopy (ssid, 0, announce.Device_SSID_Name, 0, Math.min (ssid.length, announce.Device_SSID_Name.length));
		announce.Disable_Login_Code = in.readByte ();
		byte[] model = in.readUTF ().getBytes ("UTF-8");
		System.arraycopy (model, 0, announce.Model, 0, Math.min (model.length, announce.Model.length));
	}

	/**
	 * Logs in, waiting nTimeout seconds at most for the receiver, and asks its capabilities. At
	 * most nMaxFps frames a second are sent; a view-only session sets up no input channel.
	 */
	public void Login (InetAddress address, String szName, String szCode, int nTimeout, int nClientType, int nMaxFps, boolean bViewOnly) throws WPSException
	{
		closeConnection ();
		try
		{
			m_Socket = new Socket ();
			m_Socket.connect (new InetSocketAddress (address, RECEIVER_PORT), nTimeout * 1000);
			m_Socket.setSoTimeout (nTimeout * 1000);
			m_In = new DataInputStream (m_Socket.getInputStream ());
			m_Out = new DataOutputStream (m_Socket.getOutputStream ());
			synchronized (this)
			{
				m_Out.writeByte ('L');
				m_Out.writeUTF (szName);
				m_Out.writeUTF (szCode);
				m_Out.writeInt (nClientType);
				m_Out.flush ();
				if (!m_In.readBoolean ())
				{
					closeConnection ();
					throw new WPSException ("The receiver refused the login code.");
				}
			}
		}
		catch (IOException e)
		{
			closeConnection ();
			throw new WPSException ("Can't log in to " + address.getHostAddress () + ": " + e.getMessage ());
		}
		m_CmdClient.GetDeviceCap (new DeviceCapType ());
		m_nFrameInterval = 1000 / nMaxFps;
		m_bIsInputInitial = !bViewOnly;
		m_Status = STATUS.STATUS_STOP;
	}

	public void Logout () throws WPSException
	{
		try
		{
			if (m_Socket != null)
				send ('O');
		}
		finally
		{
			closeConnection ();
		}
	}

	private void closeConnection ()
	{
		m_Status = STATUS.STATUS_NONE;
		joinSender ();
		try
		{
			if (m_Socket != null)
				m_Socket.close ();
		}
		catch (IOException e)
		{
			Log.e ("AWSENDER", "WPSClient:: " + e);
		}
		m_Socket = null;
	}

	public void CleanUpInput ()
	{
		m_bIsInputInitial = false;
	}

	public STATUS GetStatus ()
	{
		return m_Status;
	}

	/**
	 * Sets how the next frames are sent: nScale is the receiver's zoom, nDegree the clockwise turn
	 * of the frames. The source, the two flags and the last argument are not used by this
	 * replacement.
	 */
	public void SetPlayImageForAndroid (Object source, boolean bFlag1, boolean bFlag2, int nScale, int nDegree, IBClient.TRI_BOOL bFlag3) throws WPSException
	{
		m_nScale = nScale;
		m_nDegree = nDegree;
	}

	public boolean IsHardwareScaler ()
	{
		return m_bHardwareScaler;
	}

	public void StartPlayImage (byte split) throws WPSException
	{
		checkLogin ();
		m_nSplit = split;
		if (m_Status == STATUS.STATUS_STOP)
			Global.screenBenchmark.start ();
		m_Status = STATUS.STATUS_PLAY_IMAGE;
		if (m_Sender == null || !m_Sender.isAlive ())
		{
			m_Sender = new Thread ("FrameSender")
			{
				public void run ()
				{
					sendFrames ();
				}
			};
			m_Sender.start ();
		}
		if (m_ServiceContext != null)
			m_ServiceContext.startService (new Intent (m_ServiceContext, m_ServiceClass));
	}

	public void PausePlayImage () throws WPSException
	{
		checkLogin ();
		m_Status = STATUS.STATUS_PAUSE_IMAGE;
		send ('P');
	}

	public void StopPlayImage () throws WPSException
	{
		checkLogin ();
		boolean bWasSending = m_Status == STATUS.STATUS_PLAY_IMAGE || m_Status == STATUS.STATUS_PAUSE_IMAGE;
		m_Status = STATUS.STATUS_STOP;
		joinSender ();
		if (bWasSending)
			Global.screenBenchmark.stop ();
		if (m_ServiceContext != null)
			m_ServiceContext.stopService (new Intent (m_ServiceContext, m_ServiceClass));
		send ('S');
	}

	private void checkLogin () throws WPSException
	{
		if (m_Socket == null)
			throw new WPSException ("Not logged in to a receiver.");
	}

	private void joinSender ()
	{
		try
		{
			if (m_Sender != null && m_Sender != Thread.currentThread ())
				m_Sender.join ();
		}
		catch (InterruptedException e)
		{
			Log.e ("AWSENDER", "WPSClient:: " + e);
		}
	}

	/** The pixel format of the frames sent with the LZO codec. */
	public void Set16BitFormat (int nFormat)
	{
		m_nColorFormat = nFormat;
	}

	/** This replacement keeps no image buffer queue: each frame is sent as soon as it is read, as with 0, the size that the app sets. */
	public void SetIbQueueSize (int nSize)
	{
	}

	/** The service that is kept started while frames are sent. */
	public void SetAndroidScreenCapService (Context context, Class<?> serviceClass)
	{
		m_ServiceContext = context;
		m_ServiceClass = serviceClass;
	}

	private void sendFrames ()
	{
		WPSUtilJniWrapper.InitFB ();
		try
		{
			while (m_Status == STATUS.STATUS_PLAY_IMAGE || m_Status == STATUS.STATUS_PAUSE_IMAGE)
			{
				int[] size = new int[2];
				int[] pixels = m_Status == STATUS.STATUS_PLAY_IMAGE ? WPSUtilJniWrapper.ReadFB (size) : null;
				if (pixels != null)
				{
					int degree = m_nDegree;
					pixels = rotate (pixels, size, degree);
					int codec = Global.bGetJpegDirectly ? IC_JPEG : imageCodec;
					byte[] data = encode (pixels, size[0], size[1], codec);
					synchronized (this)
					{
						if (m_Status != STATUS.STATUS_PLAY_IMAGE)
							continue;
						m_Out.writeByte ('F');
						m_Out.writeShort (size[0]);
						m_Out.writeShort (size[1]);
						m_Out.writeShort (degree);
						m_Out.writeByte (codec);
						m_Out.writeByte (Global.nQuality);
						m_Out.writeByte (m_nScale);
						m_Out.writeByte (m_nSplit);
						m_Out.writeInt (data.length);
						m_Out.write (data);
						m_Out.flush ();
					}
					Global.screenBenchmark.frame ();
				}
				Thread.sleep (m_nFrameInterval);
			}
		}
		catch (Exception e)
		{
			Log.e ("AWSENDER", "WPSClient:: frame sending stopped: " + e);
			m_Status = STATUS.STATUS_STOP;
		}
		finally
		{
			WPSUtilJniWrapper.CleanUpFB ();
		}
	}

	/** Turns the frame clockwise by the degree; size holds its width and height. */
	static int[] rotate (int[] pixels, int[] size, int degree)
	{
		int w = size[0], h = size[1];
		if (degree == 0)
			return pixels;
		int[] turned = new int[pixels.length];
		int nw = (degree == 180) ? w : h;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int tx = (degree == 90) ? h - 1 - y : (degree == 180) ? w - 1 - x : y;
				int ty = (degree == 90) ? x : (degree == 180) ? h - 1 - y : w - 1 - x;
				turned[ty * nw + tx] = pixels[y * w + x];
			}
		size[0] = nw;
		size[1] = (degree == 180) ? h : w;
		return turned;
	}

	private byte[] encode (int[] pixels, int w, int h, int codec) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		if (codec == IC_LZO)
		{
			DataOutputStream out = new DataOutputStream (new LzoOutputStream (bytes, LzoLibrary.getInstance ().newCompressor (LzoAlgorithm.LZO1X, null)));
			for (int p : pixels)
			{
				if (m_nColorFormat == CF_16BPP_565)
					out.writeShort (((p >> 8) & 0xF800) | ((p >> 5) & 0x07E0) | ((p >> 3) & 0x001F));
				else
					out.writeInt (p);
			}
			out.close ();
			return bytes.toByteArray ();
		}
		BufferedImage image = new BufferedImage (w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB (0, 0, w, h, pixels, 0, w);
		ImageWriter writer = ImageIO.getImageWritersByFormatName ("jpeg").next ();
		ImageWriteParam param = writer.getDefaultWriteParam ();
		param.setCompressionMode (ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality (Global.nQuality / 100f);
		MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream (bytes);
		writer.setOutput (out);
		writer.write (null, new IIOImage (image, null, null), param);
		writer.dispose ();
		out.close ();
		return bytes.toByteArray ();
	}

	private synchronized void send (char type) throws WPSException
	{
		try
		{
			m_Out.writeByte (type);
			m_Out.flush ();
		}
		catch (IOException e)
		{
			throw new WPSException ("The receiver connection failed: " + e.getMessage ());
		}
	}

	/**
	 * The command channel of the logged-in session.
	 */
	public class CmdClient
	{
		public void GetDeviceCap (DeviceCapType cap) throws WPSException
		{
			synchronized (WPSClient.this)
			{
				try
				{
					m_Out.writeByte ('C');
					m_Out.flush ();
					cap.CUR_DISP_BPP = m_In.readInt ();
					m_bHardwareScaler = m_In.readBoolean ();
					m_bFrameBufferChangeable = m_In.readBoolean ();
				}
				catch (IOException e)
				{
					throw new WPSException ("The receiver did not answer its capabilities: " + e.getMessage ());
				}
			}
		}

		public boolean IsFrameBufferChangeable ()
		{
			return m_bFrameBufferChangeable;
		}
	}
}
