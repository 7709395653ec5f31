package com.t4l.job;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A unit of work for a JobManager. Higher priorities run first; a job runs either its own run()
 * or the Runnable it was given.
 */
public class Job implements Runnable {
	private int priority = 50;
	private long timeOut = 0;
	private volatile boolean cancelled = false;
	private Runnable runnable;
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public Job() {
	}

	public Job(int priority) {
		this.priority = priority;
	}

	public Job(Runnable r) {
		this.runnable = r;
	}

	public void run() {
		if (runnable != null)
			runnable.run();
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Fires "job.priority" with the old and new Integer values, so a JobManager holding the job
	 * can requeue it.
	 */
	public void setPriority(int p) {
		int old = priority;
		priority = p;
		propertyChangeSupport.firePropertyChange("job.priority", new Integer(old), new Integer(p));
	}

	/**
	 * The number of milliseconds the job may run before the JobManager cancels it; zero or less
	 * means no limit.
	 */
	public long getTimeOut() {
		return timeOut;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}
}
