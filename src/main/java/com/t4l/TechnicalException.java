package com.t4l;

/**
 * A programming fault. Its message is meant for developers, so the error dialog shows the generic
 * text instead.
 */
public class TechnicalException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TechnicalException(String s) {
		super(s);
	}
}
