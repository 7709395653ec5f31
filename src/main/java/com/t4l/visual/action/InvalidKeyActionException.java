package com.t4l.visual.action;

/** Thrown when a key stroke does not edit text. */
public class InvalidKeyActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidKeyActionException(String message) {
		super(message);
	}
}
