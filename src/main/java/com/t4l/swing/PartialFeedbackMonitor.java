package com.t4l.swing;

/**
 * Reports the progress of one part of a job into a slice of a parent monitor: progress p out of
 * this monitor's maximum becomes start + p * length / maximum in the parent. Notes, cancelling and
 * the done state are the parent's.
 */
public class PartialFeedbackMonitor extends SimpleFeedbackMonitor {
	FeedbackMonitor parent;
	int start;
	int length;

	public PartialFeedbackMonitor(FeedbackMonitor parent, int start, int length) {
		this.parent = parent;
		this.start = start;
		this.length = length;
	}

	public void setProgress(int progress) {
		super.setProgress(progress);
		int max = getMaximum();
		if (max <= 0)
			max = 1;
		parent.setProgress(start + (int) ((long) progress * length / max));
	}

	public void setNote(String note) {
		super.setNote(note);
		parent.setNote(note);
	}

	public void cancel() {
		super.cancel();
		parent.cancel();
	}

	public boolean isCancelled() {
		return super.isCancelled() || parent.isCancelled();
	}

	public boolean isDone() {
		return super.isDone() || parent.isDone();
	}
}
