package com.t4l;

/**
 * Carries a message that is fit to be shown to the user as it is.
 */
public class UserFriendlyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserFriendlyException(String s) {
		super(s);
	}
}
