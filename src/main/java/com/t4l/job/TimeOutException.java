package com.t4l.job;

/**
 * Reported to a JobManager's error handlers when a job ran past its time out and was cancelled.
 */
public class TimeOutException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TimeOutException() {
		super("The job exceeded its time limit.");
	}
}
