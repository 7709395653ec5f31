/*
 * Checks that StartupDialogManager holds queued dialog jobs until they are activated, by type or
 * all at once, and runs later jobs straight away. Each job appends its name to ran, and flush
 * waits until the event thread has finished what was queued before it.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class StartupDialogManagerTest {
	final Vector ran = new Vector();

	class Job implements Runnable {
		String name;

		Job(String name) {
			this.name = name;
		}

		public void run() {
			ran.add(name);
		}
	}

	class ProxyJob extends Job {
		ProxyJob() {
			super("proxy");
		}
	}

	static void flush() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void dialogsWaitUntilTheProgramHasStarted() throws Exception {
		StartupDialogManager.runDialog(new Job("missing files"));
		StartupDialogManager.runDialog(new ProxyJob());
		// Passing false lets this job run at once, while the two queued before it stay held.
		StartupDialogManager.runDialog(false, new Job("error"));
		flush();
		assertEquals("[error]", ran.toString());

		// Activating by class releases only the ProxyJob.
		StartupDialogManager.activateJobsOfType(ProxyJob.class);
		flush();
		assertEquals("[error, proxy]", ran.toString());

		StartupDialogManager.setAllJobsActive();
		flush();
		assertEquals("[error, proxy, missing files]", ran.toString());

		// Once every job is active, a newly queued dialog runs without waiting.
		StartupDialogManager.runDialog(new Job("later"));
		flush();
		assertEquals("[error, proxy, missing files, later]", ran.toString());
	}
}
