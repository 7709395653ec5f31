package com.t4l.io.location;

/**
 * Told of each command sent to a remote server and each reply received.
 */
public interface IOLocationListener {
	public void logCommand(String cmd);

	public void logReply(String reply);
}
