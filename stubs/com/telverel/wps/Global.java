/* Replacement, written for this project, of the maker's sender library (com.telverel.wps), which can't be had. */
package com.telverel.wps;

/**
 * The sender's options, shared by the app and the library, and the benchmark of the last session.
 */
public class Global
{
	/** JPEG quality of the frames sent, 1 to 100. */
	public static int nQuality = 85;
	/** The largest width and height of the frames sent. */
	public static int nResolution = 800;
	/** Frames are always sent as JPEG, whatever the client's image codec. */
	public static boolean bGetJpegDirectly = false;
	public static boolean bAudioProjection = false;
	public static boolean bGoToHomeScreen = false;

	public static ScreenBenchmark screenBenchmark = new ScreenBenchmark ();

	/**
	 * Counts the frames really sent from a session's start to its stop, and the frames of each
	 * whole second among them.
	 */
	public static class ScreenBenchmark
	{
		private long m_nStart, m_nEnd, m_nSecondStart;
		private int m_nFrames, m_nSecondFrames, m_nMax, m_nMin;

		synchronized void start ()
		{
			m_nStart = m_nSecondStart = System.currentTimeMillis ();
			m_nEnd = 0;
			m_nFrames = m_nSecondFrames = m_nMax = m_nMin = 0;
		}

		synchronized void frame ()
		{
			long now = System.currentTimeMillis ();
			if (now - m_nSecondStart >= 1000)
			{
				m_nMin = (m_nMax == 0) ? m_nSecondFrames : Math.min (m_nMin, m_nSecondFrames);
				m_nMax = Math.max (m_nMax, m_nSecondFrames);
				m_nSecondStart = now;
				m_nSecondFrames = 0;
			}
			m_nFrames++;
			m_nSecondFrames++;
		}

		synchronized void stop ()
		{
			m_nEnd = System.currentTimeMillis ();
		}

		/** Milliseconds, up to now while the session runs. */
		public synchronized long getDuration ()
		{
			if (m_nStart == 0)
				return 0;
			return (m_nEnd != 0 ? m_nEnd : System.currentTimeMillis ()) - m_nStart;
		}

		public synchronized float getAvg ()
		{
			long duration = getDuration ();
			return duration > 0 ? m_nFrames * 1000f / duration : 0;
		}

		public synchronized int getMax ()
		{
			return m_nMax;
		}

		public synchronized int getMin ()
		{
			return m_nMin;
		}
	}
}
