package com.t4l.audio.tts;

/**
 * A speech synthesizer that speaks one text at a time.
 */
public interface TalkerInterface {
	public void setText(String text);

	/** Starts speaking the text. */
	public void start();

	public void stop();
}
