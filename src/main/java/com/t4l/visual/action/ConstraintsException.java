package com.t4l.visual.action;

/**
 * Thrown when a change would break the constraints of what it changes, such as moving members of
 * a constraining canvas off the canvas.
 */
public class ConstraintsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConstraintsException() {
	}

	public ConstraintsException(String message) {
		super(message);
	}
}
