package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Reads the frames of a movie file in order, with the audio that plays with them.
 */
public interface FrameImporter {
	public Dimension getSize();

	/**
	 * The BufferedImage type of the frames nextFrame makes.
	 */
	public int getImageType();

	public boolean hasNext();

	/**
	 * Reads the next frame into dest, or into a new image when dest is null, and returns it; null
	 * after the last frame.
	 */
	public BufferedImage nextFrame(BufferedImage dest);

	/**
	 * The length of frame n in units of 1 / getTimeScale() seconds.
	 */
	public int getFrameLength(int n);

	public int getTimeScale();

	public AudioTrack[] getAudioTracks();

	/**
	 * Frees the movie. After this, nextFrame throws.
	 */
	public void dispose();
}
