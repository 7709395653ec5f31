package com.obberex.swing;

import com.t4l.Cancellable;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Cancellable that is cancelled by calling cancel(), and that the task marks as finished when
 * it is done.
 */
public class BasicCancellable implements Cancellable {

	volatile boolean cancelled = false;
	boolean finished = false;
	Vector listeners = new Vector();

	public void cancel() {
		if(cancelled) return;
		cancelled = true;
		ChangeEvent e = new ChangeEvent(this);
		for(int a = 0; a < listeners.size(); a++) {
			((ChangeListener)listeners.get(a)).stateChanged(e);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Marks the task as done. */
	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public void addCancelListener(ChangeListener l) {
		if(!listeners.contains(l))
			listeners.add(l);
	}

	public void removeCancelListener(ChangeListener l) {
		listeners.remove(l);
	}
}
