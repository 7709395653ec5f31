package com.t4l.swing.timeline;

/**
 * A timeline track whose entries can be moved and resized in time.
 */
public interface MutableTimelineTrack extends TimelineTrack {
	/**
	 * Moves an entry.
	 * @return false if the entry can't be placed there, for example because it would overlap
	 *         another entry.
	 */
	public boolean setTime(int entryIndex, double newStartTime, double newDuration);
}
