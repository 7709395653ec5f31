package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.win32.registry.Registry;

import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

/**
 * Try to keep Quicktime dependencies isolated to this class, so that when a valid QTJava install is not present we do not
 * break.<br>
 * <br>
 * WARNING: This class is only meant to encompase setup.  Using this class to link to other parts of your existing
 * code causes problems when QTJava is not installed.
 */
public class QTMiddleMan {

	private static Class sessionClass = null;
	private static boolean installed = false, working = false;
	private static float version = -1;

	private static boolean initialized = false;

	/**
	 * Probes once; initialized is set at the end even when probing is skipped, so later calls
	 * return the cached flags.
	 */
	private static Runnable runnable = new Runnable() {
		public void run() {
			if (initialized)
				return;

			installed = working = false;

			long startTime = System.currentTimeMillis();
			// Without roaming preferences QuickTime is never probed and both flags stay false.
			boolean test = (PreferenceManager.roaming != null);
			if (OSTricks.usingWindows) {
				try {
					// A Windows registry value of "1" turns the probe off; any failure reading the
					// registry is ignored.
					String ignoreValue = Registry.get(Registry.HKLM, Registry.PATH_T4L, "IGNOREQTJAVA");
					if (ignoreValue != null && ignoreValue.equals("1")) {
						test = false;
						System.out.println("QTMiddleMan Reports: Found registry key to ignore Quicktime initialization.");
					}
				} catch (Throwable t) {
				}
			}
			if (test) {
				test = PreferenceManager.roaming.getBoolean("ignoreqtjava", false) == false;
				if (!test)
					System.out.println("QTMiddleMan Reports: Found registry key to ignore Quicktime initialization.");
			}
			if (test) {
				try {
					System.out.println("QTMiddleMan Reports: Opening Quicktime session.");
					// test to see if this throws an exception, in which case the failure will be caught
					sessionClass = Class.forName("quicktime.QTSession");
					installed = true;
					// the class is present, so QTJava is installed; now check that it works
					try {
						// Reflection keeps QuickTime classes out of this class's links, so it
						// still loads without QTJava. Null parameter types and arguments mean a
						// call with no parameters.
						Method m = sessionClass.getMethod("open", null);
						m.invoke(null, null);

						m = sessionClass.getMethod("getQTVersion", null);
						Integer versionNumber = (Integer) m.invoke(null, null);
						// Dividing by 0x1000000 makes the top byte the whole part: 0x07600000
						// gives 7.375.
						version = versionNumber.floatValue() / 0x1000000;
						working = true;
					} catch (Throwable t) {
						working = false;
					}
				} catch (Throwable t) {
					installed = false;
				}
				System.out.println("QTMiddleMan Reports: " + "installed=" + installed + ", " + "working=" + working + ", " + "internal version #=" + version + ", " + "time=" + (System.currentTimeMillis() - startTime));
			}
			initialized = true;
		}
	};

	private static void initialize() {
		if (initialized)
			return;
		// invokeAndWait throws when called on the event dispatch thread, so there the runnable is
		// run directly.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(runnable);
			} catch (Exception e) {
				e.printStackTrace();
				// initialized stays false here, so the next call probes again.
				working = installed = false;
			}
		} else {
			runnable.run();
		}
	}

	/**
	 * Returns true if QT Java is installed.  Note that this installation may not
	 * be working.
	 */
	public static boolean isQTJavaInstalled() {
		initialize();
		return installed;
	}

	/**
	 * Returns true if QT Java is installed and working.
	 */
	public static boolean isQTJavaWorking() {
		initialize();
		return working;
	}

	/**
	 * A float representing the Quicktime version, or -1 if it could not be determined.
	 */
	public static float getQTVersion() {
		initialize();
		return version;
	}
}
