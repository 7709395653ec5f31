/*
 * Plain stand-in for QuickTime for Java's SoundMedia: a media of type 'soun', whose samples are
 * sound.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public class SoundMedia extends Media {
	public SoundMedia(Track track, int timeScale) throws StdQTException {
		super(track, timeScale, 0x736f756e, null);
	}

	public SoundDescription getSoundDescription(int index) throws StdQTException {
		return (SoundDescription) getSampleDescription(index);
	}
}
