package com.t4l;

import javax.swing.event.ChangeListener;

/**
 * A task that can be cancelled. Listeners are told when cancel is called.
 */
public interface Cancellable {
	public void cancel();

	public boolean isCancelled();

	public void addCancelListener(ChangeListener l);

	public void removeCancelListener(ChangeListener l);
}
