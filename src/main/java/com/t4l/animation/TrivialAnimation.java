/*
 * Presents one canvas as an Animation at a fixed 15 frames per second, with no sound. Name, size
 * and length come straight from the canvas.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;
import java.io.File;

/**
 * Plays one canvas as it is, frame by frame over the canvas's duration.
 */
public class TrivialAnimation implements Animation {
	static final int FRAMES_PER_SECOND = 15;

	VisualCanvas canvas;

	public TrivialAnimation(VisualCanvas canvas) {
		this.canvas = canvas;
	}

	public String getName() {
		return canvas.getName();
	}

	public int getWidth() {
		return canvas.getWidth();
	}

	public int getHeight() {
		return canvas.getHeight();
	}

	public int getFrameCount() {
		// Multiplies the duration by 15, rounds, and never returns less than one frame. A 2.5 s
		// canvas gives 37.5, rounded to 38 frames; a zero duration still gives 1.
		return Math.max(1, Math.round(canvas.getDuration() * FRAMES_PER_SECOND));
	}

	public void paint(Graphics2D g, int index) {
		// The frame index becomes seconds (frame 30 is 2.0 s), and the canvas turns that time into
		// its own progress fraction.
		canvas.paint(canvas.getPercentForTime(index / (double) FRAMES_PER_SECOND), g, true);
	}

	public int getFrameLength(int index, int timeScale) {
		// Integer division. At the preferred scale of 15 each frame lasts 1 unit; at a scale of
		// 600 each lasts 40.
		return timeScale / FRAMES_PER_SECOND;
	}

	public int getPreferredTimeScale() {
		return FRAMES_PER_SECOND;
	}

	public float getLength() {
		return canvas.getDuration();
	}

	/** The canvas plays without sound. */
	public int getAudioTrackCount() {
		return 0;
	}

	public AudioTrack getAudioTrack(int index) {
		throw new IndexOutOfBoundsException("This animation has no audio tracks.");
	}

	public File[] getAudioFiles() {
		return new File[0];
	}
}
