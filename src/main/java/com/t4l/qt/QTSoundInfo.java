package com.t4l.qt;

import quicktime.std.movies.media.SoundDescription;

/**
 * Names of QuickTime sound formats for the export descriptions.
 */
public class QTSoundInfo {
	static final String[][] NAMES = { { "raw ", "Uncompressed" }, { "twos", "16-bit PCM" }, { "sowt", "16-bit PCM" },
			{ "ima4", "IMA 4:1" }, { "ulaw", "\u00b5Law 2:1" }, { "alaw", "ALaw 2:1" }, { ".mp3", "MP3" },
			{ "mp4a", "AAC" }, { "MAC3", "MACE 3:1" }, { "MAC6", "MACE 6:1" }, { "Qclp", "Qualcomm PureVoice" },
			{ "QDMC", "QDesign Music" }, { "QDM2", "QDesign Music 2" }, { "agsm", "GSM" } };

	/**
	 * The name of a sound format given as an OSType (four characters in an int), or the four
	 * characters themselves when the format is not known.
	 */
	public static String describe(int format) {
		String code = "" + (char) ((format >> 24) & 0xff) + (char) ((format >> 16) & 0xff)
				+ (char) ((format >> 8) & 0xff) + (char) (format & 0xff);
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i][0].equals(code))
				return NAMES[i][1];
		return code;
	}

	/**
	 * The sample size and rate of a sound track, such as "16-bit 44.1 kHz".
	 */
	public static String describe(SoundDescription sd) {
		return sd.getSampleSize() + "-bit " + (Math.round(sd.getSampleRate() / 100f) / 10f) + " kHz";
	}
}
