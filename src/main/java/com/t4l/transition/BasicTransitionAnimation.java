package com.t4l.transition;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A silent animation of one transition from one image to another, found by the names of the
 * transition and its option.
 */
public class BasicTransitionAnimation implements Animation {
	BufferedImage image0, image1;
	Transition transition;
	TransitionOption option;
	float duration;
	int frameCount;

	/**
	 * @param duration the length in seconds.
	 * @param framesPerSecond how many frames each second holds; there is always at least one.
	 */
	public BasicTransitionAnimation(BufferedImage image0, BufferedImage image1, String transitionName,
			String optionName, float duration, float framesPerSecond) {
		this.image0 = image0;
		this.image1 = image1;
		this.transition = TransitionManager.Legacy.getTransitionByName(transitionName);
		this.option = TransitionManager.Legacy.getTransitionOptionByNames(transitionName, optionName);
		if (transition == null)
			throw new IllegalArgumentException("Unknown transition \"" + transitionName + "\"");
		this.duration = duration;
		this.frameCount = Math.max(1, Math.round(duration * framesPerSecond));
	}

	public String getName() {
		return transition.getName();
	}

	public int getWidth() {
		return image0.getWidth();
	}

	public int getHeight() {
		return image0.getHeight();
	}

	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Frame index shows the transition at index / (frameCount - 1), so the last frame is the end
	 * of the transition.
	 */
	public void paint(Graphics2D g, int index) {
		float progress = frameCount == 1 ? 1 : (float) index / (frameCount - 1);
		TransitionManager.prepareTransition(transition, option, new java.awt.Dimension(getWidth(), getHeight()));
		TransitionManager.paintTransition(g, image0, image1, transition, option, progress, true);
	}

	public int getFrameLength(int index, int timeScale) {
		return Math.round(duration * timeScale / frameCount);
	}

	public int getPreferredTimeScale() {
		return 600;
	}

	public float getLength() {
		return duration;
	}

	public int getAudioTrackCount() {
		return 0;
	}

	public AudioTrack getAudioTrack(int index) {
		throw new IndexOutOfBoundsException("This animation has no audio.");
	}

	public File[] getAudioFiles() {
		return new File[0];
	}
}
