package com.t4l.animation.export;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Sound for Flash movies, which play WAV (8 or 16 bit PCM) and MP3 at 5512, 11025, 22050 or
 * 44100 Hz.
 */
public class SWFAudioUtils {
	static final float[] RATES = { 5512, 11025, 22050, 44100 };

	static boolean isFlashRate(float rate) {
		for (int i = 0; i < RATES.length; i++)
			if (Math.abs(RATES[i] - rate) < 1)
				return true;
		return false;
	}

	/**
	 * Whether the file is an MP3 a Flash movie can play.
	 */
	public static boolean testAudioFile(File file) {
		try {
			AudioFileFormat aff = AudioSystem.getAudioFileFormat(file);
			return aff.getType().toString().equalsIgnoreCase("mp3") && isFlashRate(aff.getFormat().getSampleRate());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Makes the entry's file one a Flash movie can play, converting it to a 22050 Hz WAV when it
	 * isn't; false when that fails.
	 */
	public static boolean resampleAudio(AudioEntry entry) {
		File file = entry.getFile();
		String suffix = MiscIO.getSuffix(file).toLowerCase();
		if (suffix.equals("mp3") && testAudioFile(file))
			return true;
		try {
			if (suffix.equals("wav") || suffix.equals("wave")) {
				AudioFormat f = AudioSystem.getAudioFileFormat(file).getFormat();
				if (f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) && isFlashRate(f.getSampleRate())
						&& (f.getSampleSizeInBits() == 8 || f.getSampleSizeInBits() == 16))
					return true;
			}
			AudioUtilities.resampleAudioEntry(entry, AudioUtilities.VALUE_QUALITY_MED);
			return true;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}
}
