package com.t4l.job;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The monitor outlives workers that leave between jobs. */
public class JobMonitorThreadTest {

	@Test
	public void workersLeavingBetweenJobsRaiseNoError() throws Exception {
		final Vector errors = new Vector();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		long poll = JobManager.TIMEOUT_POLL_DURATION;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				errors.add(e);
			}
		});
		// the monitor scans the workers at once after each job
		JobManager.TIMEOUT_POLL_DURATION = 0;
		try {
			JobManager m = new JobManager("Test");
			for (int i = 0; i < 1000 && errors.isEmpty(); i++) {
				for (int k = 0; k < 3; k++)
					m.addJob(new Job());
				m.block();
			}
		} finally {
			JobManager.TIMEOUT_POLL_DURATION = poll;
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals("[]", errors.toString());
	}
}
