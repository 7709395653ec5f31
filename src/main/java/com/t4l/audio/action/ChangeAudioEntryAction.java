/*
 * An undoable edit of one audio entry setting, chosen by kind. doWork saves each entry's volume,
 * looping, times and track whatever the kind, then applies the one change; undoWork restores from
 * those arrays. The arrays are indexed like getChangedObjects, so both methods rely on seeing the
 * objects in the same order.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;

/**
 * Changes the volume, the looping, or the start time and duration (and track) of audio entries;
 * undo puts the old values back.
 */
public class ChangeAudioEntryAction extends Action {
	private static final long serialVersionUID = 1L;

	static final int VOLUME = 0;
	static final int LOOPING = 1;
	static final int TIME = 2;

	int kind;
	float volume;
	boolean looping;
	double startTime;
	double duration;
	/**
	 * Null keeps the entry in its current track.
	 */
	AudioTrack track;

	float[] oldVolumes;
	boolean[] oldLoopings;
	double[] oldStartTimes;
	double[] oldDurations;
	AudioTrack[] oldTracks;

	public ChangeAudioEntryAction(DocumentEditor editor, AudioEntry entry, float volume) throws LockedException {
		this(editor, new AudioEntry[] { entry }, volume);
	}

	public ChangeAudioEntryAction(DocumentEditor editor, AudioEntry[] entries, float volume) throws LockedException {
		super(editor, entries);
		kind = VOLUME;
		this.volume = volume;
	}

	public ChangeAudioEntryAction(DocumentEditor editor, AudioEntry[] entries, boolean looping) throws LockedException {
		super(editor, entries);
		kind = LOOPING;
		this.looping = looping;
	}

	/**
	 * Puts the entry in track from startTime for duration seconds.
	 */
	public ChangeAudioEntryAction(DocumentEditor editor, AudioEntry entry, double startTime, double duration, AudioTrack track)
			throws LockedException {
		super(editor, new AudioEntry[] { entry });
		kind = TIME;
		this.startTime = startTime;
		this.duration = duration;
		this.track = track;
	}

	protected void doWork() throws Exception {
		Object[] nodes = getChangedObjects();
		int n = nodes.length;
		oldVolumes = new float[n];
		oldLoopings = new boolean[n];
		oldStartTimes = new double[n];
		oldDurations = new double[n];
		oldTracks = new AudioTrack[n];
		for (int i = 0; i < n; i++) {
			AudioEntry e = (AudioEntry) nodes[i];
			oldVolumes[i] = e.getVolume();
			oldLoopings[i] = e.isLooping();
			oldStartTimes[i] = e.getStartTime();
			oldDurations[i] = e.getDuration();
			// The parent is taken as the entry's track, and setTime removes the entry from it when
			// it moves.
			oldTracks[i] = (AudioTrack) e.getParent();
			if (kind == VOLUME)
				e.setVolume(volume);
			else if (kind == LOOPING)
				e.setLooping(looping);
			else
				setTime(e, oldTracks[i], track, startTime, duration);
		}
	}

	protected void undoWork() throws Exception {
		Object[] nodes = getChangedObjects();
		// Undo moves each entry from where it now sits back to its saved track and times.
		for (int i = 0; i < nodes.length; i++) {
			AudioEntry e = (AudioEntry) nodes[i];
			if (kind == VOLUME)
				e.setVolume(oldVolumes[i]);
			else if (kind == LOOPING)
				e.setLooping(oldLoopings[i]);
			else
				setTime(e, (AudioTrack) e.getParent(), oldTracks[i], oldStartTimes[i], oldDurations[i]);
		}
	}

	static void setTime(AudioEntry e, AudioTrack from, AudioTrack to, double start, double length) throws Exception {
		// With no target track the entry stays where it is; it is removed only when it changes
		// track, then placed with its current looping. Example: moving from track A to B removes
		// it from A and sets it in B, while a move within A just resets start and length.
		if (to == null)
			to = from;
		if (from != null && from != to)
			from.removeAudioEntry(e);
		to.setAudioEntry(e, start, length, e.isLooping());
	}

	/**
	 * Never merged with an earlier action, so each change undoes on its own.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
