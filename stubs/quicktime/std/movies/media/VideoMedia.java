/*
 * Plain stand-in for QuickTime for Java's VideoMedia: a media of type 'vide', whose samples are
 * images.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Track;

public class VideoMedia extends Media {
	AtomContainer inputMap;

	public VideoMedia(Track track, int timeScale) throws StdQTException {
		super(track, timeScale, 0x76696465, null);
	}

	public VideoMedia(Track track, int timeScale, DataRef dataRef) throws StdQTException {
		super(track, timeScale, 0x76696465, dataRef);
	}

	public ImageDescription getImageDescription(int index) throws StdQTException {
		return (ImageDescription) getSampleDescription(index);
	}

	/** Sets the map of the tracks an effect in this media reads. */
	public void setInputMap(AtomContainer inputMap) throws StdQTException {
		this.inputMap = inputMap;
	}
}
