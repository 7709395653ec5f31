/*
 * Plain stand-in for QuickTime for Java's MusicMedia: a media of type 'musi'.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public class MusicMedia extends Media {
	public MusicMedia(Track track, int timeScale) throws StdQTException {
		super(track, timeScale, 0x6d757369, null);
	}
}
