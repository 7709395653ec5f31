package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNode;

/**
 * A row of a JTimeline: its children are the entries, each with a start time and a duration in
 * seconds.
 */
public interface TimelineTrack {
	public int getChildCount();

	public DocumentNode getChildAt(int index);

	public double getStartTimeOfChild(int index);

	public double getDurationOfChild(int index);

	/**
	 * @return the time at which the last entry ends.
	 */
	public double getDuration();
}
