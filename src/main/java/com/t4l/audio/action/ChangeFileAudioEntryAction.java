package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;

import java.io.File;

/**
 * Edits the sound of an audio entry, which then points at a new file: mode 0 cuts start to start
 * + duration out, mode 1 keeps only that part; without a mode the original file comes back. Undo
 * puts the old file, length and duration back.
 */
public class ChangeFileAudioEntryAction extends Action {
	private static final long serialVersionUID = 1L;

	static final int RESTORE = -1;
	static final int CUT = 0;
	static final int CROP = 1;

	int mode;
	double start;
	double length;

	File oldFile;
	double oldDuration;

	public ChangeFileAudioEntryAction(DocumentEditor editor, AudioEntry entry, int mode, double start, double duration)
			throws LockedException {
		super(editor, new AudioEntry[] { entry });
		this.mode = mode;
		this.start = start;
		this.length = duration;
	}

	public ChangeFileAudioEntryAction(DocumentEditor editor, AudioEntry entry) throws LockedException {
		this(editor, entry, RESTORE, 0, 0);
	}

	AudioEntry getEntry() {
		return (AudioEntry) getChangedObjects()[0];
	}

	protected void doWork() throws Exception {
		AudioEntry e = getEntry();
		oldFile = e.getFile();
		oldDuration = e.getDuration();
		boolean done;
		if (mode == CUT)
			done = e.deleteClip(start, length);
		else if (mode == CROP)
			done = e.deleteClipSurroundings(start, length);
		else {
			e.restore();
			done = true;
		}
		if (!done)
			throw new Exception("The audio of \"" + e.getName() + "\" could not be changed.");
	}

	protected void undoWork() throws Exception {
		AudioEntry e = getEntry();
		e.setFile(oldFile);
		e.setDuration(oldDuration);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
