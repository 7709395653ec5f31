package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.io.File;

/**
 * A sequence of frames of one size, each shown for its own length, with the audio that plays
 * with it. Movie, GIF and Flash exports and the preview panel read animations through this.
 */
public interface Animation {
	public String getName();

	public int getWidth();

	public int getHeight();

	public int getFrameCount();

	/**
	 * Paints frame index, from 0 to getFrameCount() - 1, over the whole size.
	 */
	public void paint(Graphics2D g, int index);

	/**
	 * The length of frame index in units of 1 / timeScale seconds.
	 */
	public int getFrameLength(int index, int timeScale);

	/**
	 * The time scale in which the frame lengths are exact.
	 */
	public int getPreferredTimeScale();

	/**
	 * The length of the whole animation in seconds.
	 */
	public float getLength();

	public int getAudioTrackCount();

	public AudioTrack getAudioTrack(int index);

	/**
	 * The files of the audio that plays with the animation.
	 */
	public File[] getAudioFiles();
}
