package com.t4l.slideshow;

import com.t4l.audio.AudioUtilities;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.swing.library.LibraryPanel;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JPanel;

/**
 * The sound library of the slide show's audio editor: the sound and music folders, showing only
 * audio files. Choosing a file makes it the show's background sound.
 */
public class SlideShowSoundLibraryPanel extends LibraryPanel {
	final SlideSorter slideSorter;

	public SlideShowSoundLibraryPanel(ApplicationFrame frame, SlideSorter slideSorter, EditingPanel editingPanel) {
		super(frame, false, false, false);
		this.slideSorter = slideSorter;
	}

	protected String[] getSpecialKeys() {
		return new String[] {
				LibraryPanel.KEY_MYMUSIC,
				LibraryPanel.KEY_SOUNDS,
				LibraryPanel.KEY_MUSIC,
		};
	}

	protected FilenameFilter getSupportedFilenameFilter() {
		return AudioUtilities.getFilenameFilter();
	}

	/**
	 * Protected iTunes audio (m4p, m4b) can't be exported, so it isn't offered.
	 */
	public boolean isFileSuffixSupported(String suffix) {
		return !(suffix.equalsIgnoreCase("m4p") || suffix.equalsIgnoreCase("m4b"));
	}

	protected String getRegCode() {
		return null;
	}

	/**
	 * Public, so that the audio editor of another package can place the search panel below its
	 * volume slider.
	 */
	public JPanel makeSearchPanel() {
		return super.makeSearchPanel();
	}

	public void fileSelected(String name, Object obj, Point2D point) {
		if (obj instanceof File && !((File) obj).isDirectory()) {
			slideSorter.getSlideShowSettings().setUsingBackgroundSound(true);
			slideSorter.getSlideShowSettings().setBackgroundSoundFile((File) obj, name);
		}
	}
}
