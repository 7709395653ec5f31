/*
 * A job that keeps its worker busy for a given number of milliseconds, by default at priority 50.
 */
package com.t4l.job;

public class SleepJob extends Job {
	
	long time;
	
	public SleepJob(long sleepTime) {
		this(sleepTime, 50);
	}
	
	public SleepJob(long sleepTime, int priority) {
		super(priority);
		time = sleepTime;
	}
	
	public void run() {
		long t = System.currentTimeMillis();
		while (System.currentTimeMillis() - t < time) {
			try {
				long s = time - (System.currentTimeMillis() - t);
				if (s <= 0)
					s = 10;
				Thread.sleep(s);
			} catch (Exception e) {
				Thread.yield();
			}
		}
	}
}
