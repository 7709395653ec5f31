package com.t4l.window;

/**
 * Told when the last window of the program has closed. With no such listener the program quits.
 */
public interface ClosedWindowsListener {
	public void windowsClosed();
}
