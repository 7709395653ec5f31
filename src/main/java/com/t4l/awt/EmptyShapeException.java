package com.t4l.awt;

/** Thrown when a shape holds no segment that draws, so it has no bounds. */
public class EmptyShapeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EmptyShapeException(String s) {
		super(s);
	}
}
