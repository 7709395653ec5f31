package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * Plays a canvas whose objects have object effects, frame by frame over a duration, through a
 * transform (e.g. to fit a preview).
 */
public class ObjectAnimationEffectAnimation implements Animation {
	static final int FRAMES_PER_SECOND = 15;

	VisualCanvas canvas;
	double duration;
	AffineTransform transform = new AffineTransform();

	/**
	 * @param duration the length in seconds
	 */
	public ObjectAnimationEffectAnimation(VisualCanvas canvas, double duration) {
		this.canvas = canvas;
		this.duration = duration;
	}

	/**
	 * The transform from canvas coordinates to the frames'.
	 */
	public void setTransform(AffineTransform transform) {
		this.transform = new AffineTransform(transform);
	}

	private Rectangle2D getFrameBounds() {
		return transform.createTransformedShape(new Rectangle2D.Double(0, 0, canvas.getWidth(), canvas.getHeight())).getBounds2D();
	}

	public String getName() {
		return canvas.getName();
	}

	public int getWidth() {
		return (int) Math.ceil(getFrameBounds().getWidth());
	}

	public int getHeight() {
		return (int) Math.ceil(getFrameBounds().getHeight());
	}

	public int getFrameCount() {
		return Math.max(1, (int) Math.round(duration * FRAMES_PER_SECOND));
	}

	public void paint(Graphics2D g, int index) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.transform(transform);
			canvas.paint(canvas.getPercentForTime(index / (double) FRAMES_PER_SECOND), g2, true);
		} finally {
			g2.dispose();
		}
	}

	public int getFrameLength(int index, int timeScale) {
		return timeScale / FRAMES_PER_SECOND;
	}

	public int getPreferredTimeScale() {
		return FRAMES_PER_SECOND;
	}

	public float getLength() {
		return (float) duration;
	}

	/** The effects play without sound. */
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
