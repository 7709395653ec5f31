package com.t4l.swing;

import com.t4l.Cancellable;

/**
 * Reports the progress of a job: a value between 0 and a maximum, a note and a title. A monitor
 * is done once the job finished or was cancelled.
 */
public interface FeedbackMonitor extends Cancellable {

	public void setProgress(int progress);

	public int getProgress();

	public void setMaximum(int max);

	public int getMaximum();

	public void setNote(String note);

	public void setTitle(String title);

	public String getTitle();

	/**
	 * @return true if the monitor can show an indeterminate state.
	 */
	public boolean setIndeterminate(boolean b);

	public boolean isIndeterminate();

	public boolean isDone();

	public void finish();
}
