package com.t4l.swing;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * The dialog of a FeedbackPanel. It shows only if the job is not done within the minimum display
 * time, so short jobs don't flash a window.
 */
class ProgressDialog extends JDialog {
	FeedbackPanel panel;
	long minimumDisplayTime;

	public ProgressDialog(FeedbackPanel panel, JFrame owner, String name, long minimumDisplayTime) {
		super(owner, name);
		this.panel = panel;
		this.minimumDisplayTime = minimumDisplayTime;
	}

	public void show() {
		long end = System.currentTimeMillis() + minimumDisplayTime;
		while (!panel.isDone() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (panel.isDone())
			return;
		super.show();
	}
}
