/*
 * Plain stand-in for QuickTime for Java's GenericMedia: a media of any type.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public class GenericMedia extends Media {
	public GenericMedia(Track track, int mediaType, int timeScale) throws StdQTException {
		super(track, timeScale, mediaType, null);
	}

	public int getMediaType() throws StdQTException {
		return handlerType;
	}
}
