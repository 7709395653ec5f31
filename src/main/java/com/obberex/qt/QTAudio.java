package com.obberex.qt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;

/** Reads the PCM samples of QuickTime sound media. */
public class QTAudio {
	/** 'sowt', signed little-endian samples. */
	static final int FORMAT_SOWT = 0x736f7774;
	/** 'raw ', unsigned 8-bit samples. */
	static final int FORMAT_RAW = 0x72617720;

	/**
	 * Writes the samples of the media as a WAV file.
	 * @param sampleRate the rate of the WAV file, or -1 to keep the media's rate.
	 */
	public static void extractAudioAsWaveFile(SoundMedia media, File dest, int sampleRate) throws Exception {
		if (media == null)
			throw new NullPointerException("There is no sound track.");
		SoundDescription sd = media.getSoundDescription(1);
		int sampleSize = sd.getSampleSize();
		boolean signed = !(sampleSize == 8 && sd.getDataFormat() == FORMAT_RAW);
		boolean bigEndian = sd.getDataFormat() != FORMAT_SOWT;
		AudioFormat format = new AudioFormat(sd.getSampleRate(), sampleSize, sd.getNumberOfChannels(), signed, bigEndian);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int t = 0;
		while (t < media.getDuration()) {
			MediaSample sample = media.getSample(0, t, 1);
			out.write(sample.data.getBytes());
			t = Math.max(t + 1, sample.time + sample.duration);
		}
		byte[] data = out.toByteArray();
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize());
		if (sampleRate > 0 && sampleRate != (int) format.getSampleRate()) {
			AudioFormat target = new AudioFormat(sampleRate, 16, format.getChannels(), true, false);
			in = AudioSystem.getAudioInputStream(target, in);
		}
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, dest);
		in.close();
	}
}
