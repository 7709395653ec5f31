package com.t4l;

/**
 * Shown to the user, but never offered for sending the session log.
 */
public class NonReportableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NonReportableException(String s) {
		super(s);
	}
}
