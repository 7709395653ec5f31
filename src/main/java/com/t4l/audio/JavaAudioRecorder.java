/*
 * Records audio from the system capture line on a background thread and keeps the result as a
 * temporary WAVE file that getAudioEntry turns into an AudioEntry. startRecording stops any
 * running Capture and waits for it, or creates one, then starts a new capture thread.
 * stopRecording clears the flag and ends that thread the same way. Capture reads the line into
 * memory until told to stop, then trims, amplifies and writes the bytes, setting the outer
 * recordedFile and recording fields it shares with the recorder.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class JavaAudioRecorder implements AudioRecorder
{
	boolean recording = false;
	File recordedFile = null;
	Capture capture = null;
	
	private byte[] chopOff(byte[] data)
	{
		//trim PADDING bytes off both the start and the end of the recording
		int PADDING = 6000;
		// Only data longer than twice the padding is trimmed: 20000 bytes become the 8000 in the
		// middle, while 12000 or fewer come back unchanged.
		if (data.length > 2 * PADDING) {
			byte[] b = new byte[data.length - 2 * PADDING];
			System.arraycopy(data, PADDING, b, 0, b.length);
			return b;
		}
		else {
			return data;
		}
	}

	public AudioEntry getAudioEntry() throws Exception
	{
		if (recordedFile == null)
			return null;
		// Returns null until a capture has written its file; the entry starts at time 0.
		return new AudioEntry(0, recordedFile, Strings.Get("RecordedAudio"));
	}

	public void initRecorder() throws Exception
	{
		capture = new Capture();
	}

	public synchronized boolean isRecording()
	{
		return recording;
	}

	public synchronized void startRecording() throws Exception
	{
		// The flag is set first; if the capture fails, shutDown later clears it.
		recording = true;
		if (capture != null)
			capture.stop();
		else
			initRecorder();
		capture.start();
	}

	public synchronized void stopRecording() throws Exception
	{
		recording = false;
		if (capture != null)
			capture.stop();
	}
	
	class Capture implements Runnable
	{
		TargetDataLine line;
		volatile Thread thread;

		public void start() 
		{
			thread = new Thread(this);
			thread.setName("Capture");
			thread.start();
		}

		/**
		 * Closes the line, then clears thread so the read loop in run ends, and polls every 50 ms
		 * until that thread has exited; callers block until then.
		 */
		public void stop() 
		{
			try {
				if (line != null)
					line.close();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			Thread theThread = thread;
			thread = null;
			//wait for the capture thread to finish
			while (theThread != null && theThread.isAlive()) {
				try {
					Thread.sleep(50);
				}
				catch (Exception e) {
					Thread.yield();
				}
			}
		}
		
		private void shutDown(String message)
		{
			//report the error and clear the recording state
			ErrorManager.println(new Exception(message));
			// Clearing the file makes getAudioEntry return null after a failed start.
			recordedFile = null;
			recording = false;
			thread = null;
		}

		public void run() 
		{
			final AudioFormat desiredFormat = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_HIGH);
			AudioFormat format = JavaAudioUtilities.findBestMatch(null, desiredFormat);
			try {
				// The best match is used only when fully specified; otherwise, or if the check
				// throws, the high-quality format is used as is.
				if (JavaAudioUtilities.isFullySpecifiedAudioFormat(format)) {
					//do nothing here
				}
				else {
					format = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_HIGH);
				}
			}
			catch (Exception e) {
				ErrorManager.println(e);
				format = MiscJavaAudio.getFormat(AudioUtilities.VALUE_QUALITY_HIGH);
			}
			
			DataLine.Info info = new DataLine.Info(
					TargetDataLine.class, format);
			if (!AudioSystem.isLineSupported(info)) {
				shutDown("Line matching " + info + " not supported.");
				return;
			}

			// get and open the target data line for capture.

			try {
				line = (TargetDataLine) AudioSystem.getLine(info);
				line.open(format, line.getBufferSize());
			} catch (LineUnavailableException ex) { 
				shutDown("Unable to open the line: " + ex);
				return;
			} catch (SecurityException ex) { 
				shutDown(ex.toString());
				return;
			} catch (Exception ex) { 
				ErrorManager.println(ex);
				shutDown(ex.toString());
				return;
			}

			// capture the audio data
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int frameSizeInBytes = format.getFrameSize();
			// The read chunk is an eighth of the line buffer, scaled by frame size: a 8000 buffer
			// with 4-byte frames gives 1000 frames, or 4000 bytes.
			int bufferLengthInFrames = line.getBufferSize() / 8;
			int bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;
			byte[] data = new byte[bufferLengthInBytes];
			int numBytesRead;

			line.start();

			// Runs until stop clears thread or a read reports end of stream.
			while (thread != null) {
				if((numBytesRead = line.read(data, 0, bufferLengthInBytes)) == -1) {
					break;
				}
				out.write(data, 0, numBytesRead);
			}

			// we reached the end of the stream. stop and close the line.
			line.stop();
			line.close();
			line = null;

			// stop and close the output stream
			try {
				out.flush();
				out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			byte[] audioBytes = out.toByteArray();
			//chop the padding off the front and back
			audioBytes = chopOff(audioBytes);
			
			//Amplify
			float multiplier = AmplifiedAudioInputStream.getRecommendedMultiplier(audioBytes, format);
			// Only a tenth of the recommended gain is applied.
			multiplier *= 0.1F;
			AmplifiedAudioInputStream.amplify(audioBytes, multiplier, format);

			// load bytes into the audio input stream for writing

			ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes);
			// The frame count is the byte count over the frame size.
			AudioInputStream audioInputStream = new AudioInputStream(bais, 
					format, audioBytes.length / frameSizeInBytes);
			long milliseconds = (long) (audioInputStream.getFrameLength() * 1000 / format.getFrameRate());
			try {
				audioInputStream.reset();
				// The previous file's hash code, or -1 when there is none, is passed as the first
				// argument.
				recordedFile = FileManager.createTempFile(recordedFile != null ? recordedFile.hashCode() : -1L, null, "record", "wav", true);
				if (AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, recordedFile) == -1) {
					throw new IOException("Problems writing to file");
				}
			}
			catch (Exception ex) {
				// Any write failure leaves no recorded file.
				recordedFile = null;
				ex.printStackTrace();
			}
		}
	}
}
