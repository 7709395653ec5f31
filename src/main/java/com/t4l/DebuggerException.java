package com.t4l;

/**
 * Signals a condition worth noting while debugging. The error handlers ignore it.
 */
public class DebuggerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DebuggerException() {
		super();
	}
}
