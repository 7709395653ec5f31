package com.t4l.job;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs are run by priority, each once. */
public class JobManagerTest {

	@Test
	public void aJobRaisedWhileItRunsRunsOnce() throws Exception {
		JobManager m = new JobManager("Test");
		final int[] runs = new int[1];
		m.addJob(new Job() {
			public void run() {
				runs[0]++;
				setPriority(100);
			}
		});
		m.block();
		assertEquals(1, runs[0]);
	}
}
