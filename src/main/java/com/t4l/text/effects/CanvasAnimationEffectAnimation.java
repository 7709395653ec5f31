/*
 * Plays a canvas as a silent animation at 15 frames per second. Each frame moves the view by the
 * canvas effect's transform from CanvasAnimationManager at that frame's progress, then paints the
 * canvas at the frame's time.
 */
package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.Graphics2D;
import java.io.File;

/**
 * Plays a canvas with its canvas effect (e.g. a zoom), frame by frame over the canvas's
 * duration.
 */
public class CanvasAnimationEffectAnimation implements Animation {
	static final int FRAMES_PER_SECOND = 15;

	VisualCanvas canvas;
	ManagedCanvasAnimation animation;

	public CanvasAnimationEffectAnimation(VisualCanvas canvas, ManagedCanvasAnimation animation) {
		this.canvas = canvas;
		this.animation = animation;
	}

	public ManagedCanvasAnimation getAnimation() {
		return animation;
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
		// A 2-second canvas gives 30 frames; a zero or negative duration still gives one frame.
		return Math.max(1, (int) Math.round(canvas.getDuration() * FRAMES_PER_SECOND));
	}

	public void paint(Graphics2D g, int index) {
		int count = getFrameCount();
		// Progress runs from 0 on the first frame to 1 on the last: with 30 frames, frame 29 gives
		// 29 / 29 = 1, so the last frame reaches the target. A single frame shows the end state.
		float progress = count < 2 ? 1 : (float) index / (count - 1);
		// The transform goes on a copy, so the caller's Graphics2D keeps its own transform.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.transform(CanvasAnimationManager.getTransform(animation.getName(), animation.getOption(), animation.getData(), getWidth(), getHeight(), progress));
			canvas.paint(canvas.getPercentForTime(index / (double) FRAMES_PER_SECOND), g2, true);
		} finally {
			g2.dispose();
		}
	}

	public int getFrameLength(int index, int timeScale) {
		// A time scale of 600 gives each frame 40 units.
		return timeScale / FRAMES_PER_SECOND;
	}

	public int getPreferredTimeScale() {
		return FRAMES_PER_SECOND;
	}

	public float getLength() {
		return canvas.getDuration();
	}

	/** The effect plays without sound. */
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
