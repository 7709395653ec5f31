package com.t4l.swing;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A FeedbackMonitor with no view: it keeps the values it is given, so a job can be cancelled and
 * asked about its progress.
 */
public class SimpleFeedbackMonitor implements FeedbackMonitor {
	int progress = 0;
	int max = 100;
	String note = "";
	String title = "";
	boolean indeterminate = false;
	boolean done = false;
	boolean cancelled = false;
	Vector cancelListeners = new Vector();

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}

	public void setMaximum(int max) {
		this.max = max;
	}

	public int getMaximum() {
		return max;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public String getTitle() {
		return title;
	}

	public boolean setIndeterminate(boolean b) {
		indeterminate = b;
		return true;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	/**
	 * Marks the monitor cancelled and done; cancel listeners are told once.
	 */
	public void cancel() {
		if (cancelled)
			return;
		cancelled = true;
		done = true;
		for (int i = 0; i < cancelListeners.size(); i++) {
			try {
				((ChangeListener) cancelListeners.get(i)).stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void addCancelListener(ChangeListener l) {
		if (!cancelListeners.contains(l))
			cancelListeners.add(l);
	}

	public void removeCancelListener(ChangeListener l) {
		cancelListeners.remove(l);
	}

	public boolean isDone() {
		return done;
	}

	public void finish() {
		done = true;
	}
}
