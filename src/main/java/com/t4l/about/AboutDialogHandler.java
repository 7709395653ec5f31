package com.t4l.about;

/**
 * Shows an about dialog when the user asks for it.
 */
public interface AboutDialogHandler {
	public void aboutDialogRequested();
}
