package com.t4l.swing;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Holds the dialogs that are asked for while a program starts, so they don't show behind the
 * splash screen or before the main window. Held jobs run on the event dispatch thread once
 * setAllJobsActive() is called; from then on every job runs at once.
 */
public class StartupDialogManager {
	private static Vector waitingJobs = new Vector();

	private static boolean allJobsActive = false;

	/**
	 * Runs a job once the program has started.
	 */
	public static void runDialog(Runnable r) {
		runDialog(true, r);
	}

	/**
	 * @param waitForStartup if false, the job runs now even while the program starts.
	 */
	public static void runDialog(boolean waitForStartup, Runnable r) {
		synchronized (waitingJobs) {
			if (waitForStartup && !allJobsActive) {
				waitingJobs.add(r);
				return;
			}
		}
		run(r);
	}

	private static void run(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Runs the held jobs that are instances of the given class.
	 */
	public static void activateJobsOfType(Class type) {
		Vector v = new Vector();
		synchronized (waitingJobs) {
			for (int a = 0; a < waitingJobs.size(); a++) {
				if (type.isInstance(waitingJobs.get(a))) {
					v.add(waitingJobs.remove(a));
					a--;
				}
			}
		}
		for (int a = 0; a < v.size(); a++) {
			run((Runnable) v.get(a));
		}
	}

	/**
	 * Runs all held jobs, and lets later jobs run at once.
	 */
	public static void setAllJobsActive() {
		Vector v;
		synchronized (waitingJobs) {
			allJobsActive = true;
			v = new Vector(waitingJobs);
			waitingJobs.clear();
		}
		for (int a = 0; a < v.size(); a++) {
			run((Runnable) v.get(a));
		}
	}
}
