package com.t4l.audio;

import javax.sound.sampled.AudioFormat;

/**
 * Java Sound formats for the recording qualities.
 */
public class MiscJavaAudio
{
	/**
	 * 16-bit signed little-endian mono PCM at 44100 Hz for high quality, 22050 Hz for medium
	 * and 11025 Hz for anything else.
	 */
	public static AudioFormat getFormat(String quality)
	{
		float rate = 11025;
		if (AudioUtilities.VALUE_QUALITY_HIGH.equals(quality))
			rate = 44100;
		else if (AudioUtilities.VALUE_QUALITY_MED.equals(quality))
			rate = 22050;
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, 1, 2, rate, false);
	}
}
