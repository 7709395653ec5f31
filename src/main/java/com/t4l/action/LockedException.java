package com.t4l.action;

/**
 * Thrown when an action is built for objects that are all locked.
 */
public class LockedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockedException() {
		super("The objects are locked.");
	}

	public LockedException(String s) {
		super(s);
	}
}
