/*
 * Plain stand-in for QuickTime for Java's MediaSample: the bytes of a sample of a media with
 * its place in time.
 */
package quicktime.std.movies.media;

import quicktime.util.QTHandle;

public class MediaSample {
	public final QTHandle data;
	public final int time, duration;
	public final SampleDescription description;

	MediaSample(QTHandle data, int time, int duration, SampleDescription description) {
		this.data = data;
		this.time = time;
		this.duration = duration;
		this.description = description;
	}
}
