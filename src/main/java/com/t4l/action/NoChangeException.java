package com.t4l.action;

/**
 * Thrown when an action would not change anything. The error handlers ignore it.
 */
public class NoChangeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NoChangeException() {
		super();
	}

	public NoChangeException(String s) {
		super(s);
	}
}
