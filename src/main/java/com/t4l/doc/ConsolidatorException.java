package com.t4l.doc;

/**
 * Thrown when the program already running answers in an unexpected way.
 */
public class ConsolidatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConsolidatorException(String s) {
		super(s);
	}
}
