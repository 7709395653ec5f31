/*
 * Plain stand-in for QuickTime for Java's SoundDescription: the format of sound samples.
 */
package quicktime.std.movies.media;

public class SoundDescription extends SampleDescription {
	int channels, sampleSize;
	float sampleRate;

	public SoundDescription(int format, int channels, int sampleSize, float sampleRate) {
		super(format);
		this.channels = channels;
		this.sampleSize = sampleSize;
		this.sampleRate = sampleRate;
	}

	/** The format of the samples, such as 'twos' (signed, big-endian) or 'sowt' (little-endian). */
	public int getDataFormat() {
		return type;
	}

	public int getNumberOfChannels() {
		return channels;
	}

	public int getNumChannels() {
		return channels;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public float getSampleRate() {
		return sampleRate;
	}
}
