/*
 * Stand-in, written for this project, for a wireless projector (a receiver), the device at the
 * other end of the sender library. It listens on this machine only (127.0.0.1), speaks the wire
 * format of the library's replacement (com.telverel.wps.WPSClient), and prints one line for each
 * thing it receives.
 *
 * java -cp target/classes standin.Receiver [--ssid NAME] [--model FLAGS] [--disable-login-code 0|1]
 *      [--code CODE] [--bpp BITS] [--hw-scaler] [--fb-changeable]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Receiver
{
	public static final int PORT = 1047, AUDIO_PORT = 1688;
	private static final String[] CODECS = { "JPEG", "LZO" };

	/** By default, a receiver that EquiView is made for: Model[19] is '1' (Android senders). */
	public String ssid = "AcerProjector-StandIn";
	public String model = "00000000000000000001";
	public int disableLoginCode = 0;
	public String code = "1234";
	public int bpp = 32;
	public boolean hwScaler = false, fbChangeable = false;

	private final Consumer<String> out;
	private final List<Closeable> open = new CopyOnWriteArrayList<Closeable> ();

	public Receiver (Consumer<String> out)
	{
		this.out = out;
	}

	public static void main (String[] args) throws Exception
	{
		Receiver receiver = new Receiver (System.out::println);
		for (int i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
				case "--ssid": receiver.ssid = args[++i]; break;
				case "--model": receiver.model = args[++i]; break;
				case "--disable-login-code": receiver.disableLoginCode = Integer.parseInt (args[++i]); break;
				case "--code": receiver.code = args[++i]; break;
				case "--bpp": receiver.bpp = Integer.parseInt (args[++i]); break;
				case "--hw-scaler": receiver.hwScaler = true; break;
				case "--fb-changeable": receiver.fbChangeable = true; break;
				default: throw new IllegalArgumentException ("unknown option " + args[i]);
			}
		}
		receiver.start ();
		receiver.out.accept ("receiver " + receiver.ssid + " listening on 127.0.0.1:" + PORT);
		Thread.currentThread ().join ();
	}

	public void start () throws IOException
	{
		InetAddress local = InetAddress.getByName ("127.0.0.1");
		final DatagramSocket discovery = new DatagramSocket (PORT, local);
		final DatagramSocket audio = new DatagramSocket (AUDIO_PORT, local);
		final ServerSocket server = new ServerSocket ();
		server.bind (new InetSocketAddress (local, PORT));
		open.add (discovery);
		open.add (audio);
		open.add (server);

		thread (() -> {
			while (true)
			{
				DatagramPacket packet = new DatagramPacket (new byte[64], 64);
				discovery.receive (packet);
				if (!new String (packet.getData (), 0, packet.getLength (), "US-ASCII").equals ("WPS?"))
					continue;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
				DataOutputStream answer = new DataOutputStream (bytes);
				answer.writeUTF (ssid);
				answer.writeByte (disableLoginCode);
				answer.writeUTF (model);
				discovery.send (new DatagramPacket (bytes.toByteArray (), bytes.size (), packet.getSocketAddress ()));
				out.accept ("announce to " + packet.getAddress ().getHostAddress ());
			}
		});
		thread (() -> {
			while (true)
			{
				DatagramPacket packet = new DatagramPacket (new byte[65536], 65536);
				audio.receive (packet);
				out.accept ("audio " + packet.getLength () + " bytes");
			}
		});
		thread (() -> {
			while (true)
			{
				final Socket client = server.accept ();
				open.add (client);
				thread (() -> session (client));
			}
		});
	}

	public void close () throws IOException
	{
		for (Closeable c : open)
			c.close ();
	}

	private void session (Socket client) throws IOException
	{
		DataInputStream in = new DataInputStream (client.getInputStream ());
		DataOutputStream answer = new DataOutputStream (client.getOutputStream ());
		boolean loggedIn = false;
		while (true)
		{
			int type = in.read ();
			if (type == 'L')
			{
				String name = in.readUTF (), given = in.readUTF ();
				int clientType = in.readInt ();
				loggedIn = disableLoginCode != 0 || given.equals (code);
				out.accept ("login name " + name + " code " + given + " client " + clientType + (loggedIn ? " accepted" : " refused"));
				answer.writeBoolean (loggedIn);
			}
			else if (type == -1 || !loggedIn)
			{
				client.close ();
				return;
			}
			else if (type == 'C')
			{
				out.accept ("caps");
				answer.writeInt (bpp);
				answer.writeBoolean (hwScaler);
				answer.writeBoolean (fbChangeable);
			}
			else if (type == 'F')
			{
				int w = in.readShort (), h = in.readShort (), rotation = in.readShort ();
				int codec = in.readByte (), quality = in.readByte (), scale = in.readByte (), split = in.readByte ();
				byte[] data = new byte[in.readInt ()];
				in.readFully (data);
				out.accept ("frame " + w + "x" + h + " rotation " + rotation + " codec " + CODECS[codec] + " quality " + quality
						+ " scale " + scale + " split " + (split == Byte.MIN_VALUE ? "full" : split) + " " + data.length + " bytes");
			}
			else if (type == 'P')
				out.accept ("pause");
			else if (type == 'S')
				out.accept ("stop");
			else if (type == 'O')
				out.accept ("logout");
			answer.flush ();
		}
	}

	private interface Loop
	{
		void run () throws IOException;
	}

	/** Runs the loop until its socket is closed. */
	private static void thread (final Loop loop)
	{
		Thread thread = new Thread (() -> {
			try
			{
				loop.run ();
			}
			catch (IOException e)
			{
				// the socket was closed, or the sender went away
			}
		});
		thread.setDaemon (true);
		thread.start ();
	}
}
