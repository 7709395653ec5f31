package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;

/**
 * A test animation: a square crossing a 320x240 frame in 30 frames of a tenth of a second, with
 * the frame number written on it. It has no audio.
 */
public class DummyAnimation implements Animation {
	static final int FRAME_COUNT = 30;

	public String getName() {
		return "Dummy";
	}

	public int getWidth() {
		return 320;
	}

	public int getHeight() {
		return 240;
	}

	public int getFrameCount() {
		return FRAME_COUNT;
	}

	public void paint(Graphics2D g, int index) {
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		int x = index * (getWidth() - 40) / (FRAME_COUNT - 1);
		g.setColor(Color.blue);
		g.fillRect(x, getHeight() / 2 - 20, 40, 40);
		g.setColor(Color.black);
		g.drawString(Integer.toString(index + 1), 10, 20);
	}

	public int getFrameLength(int index, int timeScale) {
		return timeScale / 10;
	}

	public int getPreferredTimeScale() {
		return 10;
	}

	public float getLength() {
		return FRAME_COUNT / 10f;
	}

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
