/*
 * Watches the AWT event thread from a separate thread that the constructor starts. When the event
 * thread fails to run a posted task within PING_INTERVAL, it prints the stack of every live thread
 * to System.err. The ping task and the watcher loop share lastAWTThreadPing and lastPingRequested:
 * the watcher stamps a request, queues the ping, waits, then compares the two stamps.
 */
package com.t4l.debug;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

public class AWTBlockChangeListener
{
	public static long PING_INTERVAL = 2000;
	private static long SILENT_PERIOD_AFTER_NOTIFICATION = 10 * 1000;
	long lastAWTThreadPing = -1, lastPingRequested = -1, lastOutputData;
	Runnable ping = new Runnable()
	{
		public void run()
		{
			lastAWTThreadPing = System.currentTimeMillis();
		}
	};
	Runnable runnable = new Runnable()
	{
		public void run()
		{
			// reportProblems limits output to one dump per stall. It goes false after a dump and
			// back to true only once a ping arrives in time. A further dump also needs more than
			// 10 s since the last one; lastOutputData starts at 0, so the first stall always
			// qualifies.
			boolean reportProblems = true;
			while (true)
			{
				lastPingRequested = System.currentTimeMillis();
				SwingUtilities.invokeLater(ping);
				sleep(PING_INTERVAL);
				// the ping did not run on the AWT thread within the interval
				if (lastAWTThreadPing < lastPingRequested)
				{
					if (reportProblems == true)
					{
						long time = System.currentTimeMillis();
						if ((time - lastOutputData) > SILENT_PERIOD_AFTER_NOTIFICATION)
						{
							lastOutputData = time;
							System.err.println("The AWT thread appeared locked (for " + PING_INTERVAL + " ms).  Below is a list of stack traces:");
							AWTBlockChangeListener.dumpAllThreads();
							reportProblems = false;
						}
					}
				}
				else reportProblems = true;
			}
		}
	};

	public AWTBlockChangeListener()
	{
		Thread watcher = new Thread(runnable, "Watching AWT Thread");
		watcher.start();
	}
	public static void dumpAllThreads()
	{
		try
		{
			Method m = ( (threadClass == null) ?
						 (threadClass = loadClass("java.lang.Thread")) :
						 threadClass ).getDeclaredMethod("getAllStackTraces");
			// getAllStackTraces maps each live thread to its StackTraceElement array, which is
			// read here as Object[] and printed one frame per tab-indented line.
			Map<Thread, Object[]> map = (Map<Thread, Object[]>)m.invoke(null);
			Iterator<Thread> i = map.keySet().iterator();
			while (i.hasNext())
			{
				Thread thread = i.next();
				Object[] obj = map.get(thread);
				System.err.println("Thread: " + thread.getName());
				for (int i2 = 0; i2 < obj.length; i2++)
					System.err.println("\t" + obj[i2]);
			}
		}
		catch (Throwable t)
		{
			System.err.println("Tried to output stack traces, but an exception occurred in the debugger.");
		}
	}

	private void sleep(long time)
	{
		long t = System.currentTimeMillis();
		// Waits out the full time even when interrupted: the remaining delay is recomputed on each
		// pass and is never below 10 ms, and an exception only yields before the loop retries.
		while (System.currentTimeMillis() - t < time)
		{
			try
			{
				long d = (time - (System.currentTimeMillis() - t));
				if (d < 10) d = 10;
				Thread.sleep(d);
			}
			catch (Exception e)
			{
				Thread.yield();
			}
		}
	}

	static Class threadClass;
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe); }
	}

}
