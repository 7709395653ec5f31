package com.t4l.frames;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;

import java.awt.image.BufferedImage;

/**
 * Reads every frame of a movie into a new group of frames, each keeping the movie's frame
 * length, adds the group to the window and then the movie's audio at the group's start.
 */
class ImporterThread extends Thread {
	final FRWindow w;
	final FrameImporter importer;
	final String name;
	final FeedbackPanel monitor;

	ImporterThread(FRWindow w, FrameImporter importer, String name, FeedbackPanel monitor) {
		super("Importing: " + name);
		this.w = w;
		this.importer = importer;
		this.name = name;
		this.monitor = monitor;
	}

	public void run() {
		try {
			VisualCanvasGroup group = createGroup();
			if (group == null || group.getChildCount() == 0) return;
			w.addFrameOrGroup(group);

			AudioTrack[] tracks = importer.getAudioTracks();
			double t = w.visualRoot.getStartTimeOfGroup(group);
			for (int i = 0; tracks != null && i < tracks.length; i++) {
				w.addAudioTrack(t, tracks[i], false);
			}
		} finally {
			importer.dispose();
		}
	}

	/**
	 * The group of the movie's frames, or null when the monitor was cancelled.
	 */
	VisualCanvasGroup createGroup() {
		VisualCanvasGroup group = new VisualCanvasGroup(true);
		if (name != null) group.setName(name);
		int timeScale = importer.getTimeScale();
		int n = 0;
		while (importer.hasNext()) {
			if (monitor != null && monitor.isCancelled()) return null;
			BufferedImage bi = importer.nextFrame(null);
			if (bi == null) break;

			VisualCanvas vc = new VisualCanvas(PreferenceManager.roaming.getColor(
					"Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT),
					bi.getWidth(), bi.getHeight());
			VisualImage vi = new VisualImage(bi, false);
			vi.setBounds(vc.getBounds());
			vc.add(vi, true);
			vc.setTimeScale(timeScale);
			vc.setCadence(importer.getFrameLength(n));
			n++;
			vc.setName(Strings.Get("UNTITLED_NTH_FRAME", Integer.toString(n)));
			group.add(vc);
			if (monitor != null) monitor.setNote(Strings.Get("UNTITLED_NTH_FRAME", Integer.toString(n)));
		}
		return group;
	}
}
