package com.t4l.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Picks capture formats among what the computer's inputs offer.
 */
public class JavaAudioUtilities
{
	/**
	 * The capture format of the mixer (of any mixer when null) closest to desired: the same
	 * encoding first, then the same channels, sample size and byte order, then the nearest
	 * sample rate. Unspecified fields of the match are taken from desired. Null when there is no
	 * input at all.
	 */
	public static AudioFormat findBestMatch(Mixer.Info mixer, AudioFormat desired)
	{
		Mixer.Info[] mixers = mixer == null ? AudioSystem.getMixerInfo() : new Mixer.Info[] { mixer };
		AudioFormat best = null;
		int bestScore = Integer.MIN_VALUE;
		for (int i = 0; i < mixers.length; i++)
		{
			Line.Info[] lines;
			try
			{
				lines = AudioSystem.getMixer(mixers[i]).getTargetLineInfo();
			}
			catch (Exception e)
			{
				continue;
			}
			for (int j = 0; j < lines.length; j++)
			{
				if (!(lines[j] instanceof DataLine.Info) || !TargetDataLine.class.isAssignableFrom(lines[j].getLineClass()))
					continue;
				AudioFormat[] formats = ((DataLine.Info) lines[j]).getFormats();
				for (int k = 0; k < formats.length; k++)
				{
					AudioFormat f = fill(formats[k], desired);
					int score = 0;
					if (f.getEncoding().equals(desired.getEncoding()))
						score += 1000000;
					if (f.getChannels() == desired.getChannels())
						score += 100000;
					if (f.getSampleSizeInBits() == desired.getSampleSizeInBits())
						score += 10000;
					if (f.isBigEndian() == desired.isBigEndian())
						score += 1000;
					score -= (int) Math.min(999, Math.abs(f.getSampleRate() - desired.getSampleRate()) / 100);
					if (score > bestScore)
					{
						bestScore = score;
						best = f;
					}
				}
			}
		}
		return best;
	}

	static AudioFormat fill(AudioFormat f, AudioFormat desired)
	{
		float rate = f.getSampleRate() == AudioSystem.NOT_SPECIFIED ? desired.getSampleRate() : f.getSampleRate();
		int bits = f.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED ? desired.getSampleSizeInBits() : f.getSampleSizeInBits();
		int channels = f.getChannels() == AudioSystem.NOT_SPECIFIED ? desired.getChannels() : f.getChannels();
		int frameSize = f.getFrameSize() == AudioSystem.NOT_SPECIFIED
				? (bits == AudioSystem.NOT_SPECIFIED || channels == AudioSystem.NOT_SPECIFIED ? AudioSystem.NOT_SPECIFIED : channels * ((bits + 7) / 8))
				: f.getFrameSize();
		float frameRate = f.getFrameRate() == AudioSystem.NOT_SPECIFIED ? rate : f.getFrameRate();
		return new AudioFormat(f.getEncoding(), rate, bits, channels, frameSize, frameRate, f.isBigEndian());
	}

	/**
	 * True when no field of the format is AudioSystem.NOT_SPECIFIED.
	 */
	public static boolean isFullySpecifiedAudioFormat(AudioFormat f)
	{
		return f != null && f.getSampleRate() != AudioSystem.NOT_SPECIFIED
				&& f.getSampleSizeInBits() != AudioSystem.NOT_SPECIFIED && f.getChannels() != AudioSystem.NOT_SPECIFIED
				&& f.getFrameSize() != AudioSystem.NOT_SPECIFIED && f.getFrameRate() != AudioSystem.NOT_SPECIFIED;
	}
}
