/*
 * Plain stand-in for QuickTime for Java's Track: a track of a movie, with its size, layer,
 * media and the references it makes to other tracks.
 */
package quicktime.std.movies;

import java.util.Vector;

import quicktime.QTObject;
import quicktime.qd.QDDimension;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

public class Track extends QTObject {
	Movie movie;
	int id;
	float width, height;
	int layer;
	Media media;
	/** Time added to the track by insertMedia and insertSegment, beyond its media. */
	int edits;
	Vector references = new Vector();
	/** The movie time at which the track's first media starts. */
	int offset = -1;

	Track(Movie movie, int id, float width, float height) {
		this.movie = movie;
		this.id = id;
		this.width = width;
		this.height = height;
	}

	public Media getMedia() {
		return media;
	}

	/** Called by a Media made for this track. */
	public void setMedia(Media media) {
		this.media = media;
	}

	public QDDimension getSize() throws StdQTException {
		return new QDDimension(width, height);
	}

	/** The duration in the movie's time scale. */
	public int getDuration() {
		int d = edits;
		if (media != null && media.getTimeScale() > 0)
			d = Math.max(d, (int) ((long) media.getDuration() * movie.timeScale / media.getTimeScale()));
		return d;
	}

	public void setLayer(int layer) throws StdQTException {
		this.layer = layer;
	}

	/** Makes this track refer to another and returns the index of the reference, from 1. */
	public int addReference(Track track, int type) throws StdQTException {
		references.addElement(track);
		return references.size();
	}

	/** Puts duration of the media, from mediaTime, into the track at trackStart. */
	public void insertMedia(int trackStart, int mediaTime, int duration, float rate) throws StdQTException {
		offset = offset < 0 ? trackStart : Math.min(offset, trackStart);
		edits = Math.max(edits, trackStart + duration);
	}

	/** Copies a segment of this track into dest at destStart. */
	public void insertSegment(Track dest, int start, int duration, int destStart) throws StdQTException {
		if (start < 0 || start + duration > getDuration())
			throw new StdQTException(-50, "Segment outside the track");
		dest.edits = Math.max(dest.edits, destStart + duration);
	}

	public int getOffset() throws StdQTException {
		return Math.max(0, offset);
	}

	void cut(int start, int length) {
		if (edits > start)
			edits = Math.max(start, edits - length);
	}
}
