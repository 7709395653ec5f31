package com.t4l;

/**
 * Thrown when the user cancels an operation. The error handlers drop it silently.
 */
public class UserCancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserCancelledException() {
		super();
	}

	public UserCancelledException(String s) {
		super(s);
	}
}
