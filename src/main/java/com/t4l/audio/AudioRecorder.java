package com.t4l.audio;

/**
 * Records sound from the computer's input into a file.
 */
public interface AudioRecorder
{
	public void initRecorder() throws Exception;

	public boolean isRecording();

	public void startRecording() throws Exception;

	public void stopRecording() throws Exception;

	/**
	 * The last recording, or null when nothing was recorded.
	 */
	public AudioEntry getAudioEntry() throws Exception;
}
