/*
 * Writes one second of silent 16-bit mono PCM at 22050 Hz to a WAV file and adds it to an
 * AudioTrack twice. It checks that the second entry starts where the first ends and that the track
 * lasts two seconds.
 */
package com.t4l.audio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioTrackTest {

	/** A second 1 s clip added to a track that holds one goes on at the end of the first. */
	@Test
	public void aClipAddedToATrackFollowsTheLastOne() throws Exception {
		File wav = File.createTempFile("tone", ".wav");
		// 22050 samples at 2 bytes each is exactly one second; the frame count passed below is the
		// byte length / 2.
		byte[] pcm = new byte[22050 * 2];
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, wav);

		AudioTrack track = new AudioTrack();
		track.addAudioEntry(new AudioEntry(wav));
		track.addAudioEntry(new AudioEntry(wav));
		assertEquals(2, track.getAudioEntryCount());
		assertEquals(1.0, track.getAudioEntry(1).getStartTime(), 0.01);
		assertEquals(2.0, track.getDuration(), 0.01);
	}
}
