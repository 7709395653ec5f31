/*
 * Plain stand-in for QuickTime for Java's Media: the samples of a track, each with its bytes,
 * duration and description, in the media's time scale.
 */
package quicktime.std.movies.media;

import java.util.Vector;

import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;

public class Media extends QTObject {
	Track track;
	int timeScale;
	int handlerType;
	DataRef dataRef;
	Vector samples = new Vector();
	Vector descriptions = new Vector();
	int duration;
	boolean editing;

	protected Media(Track track, int timeScale, int handlerType, DataRef dataRef) {
		this.track = track;
		this.timeScale = timeScale;
		this.handlerType = handlerType;
		this.dataRef = dataRef;
		track.setMedia(this);
	}

	public Track getTrack() {
		return track;
	}

	public int getTimeScale() {
		return timeScale;
	}

	public int getDuration() {
		return duration;
	}

	/** The media handler's description; its subtype is the media type, such as 'vide' or 'soun'. */
	public ComponentDescription getHandlerDescription() throws StdQTException {
		return new ComponentDescription(0x6d686c72, handlerType);
	}

	public void beginEdits() throws StdQTException {
		editing = true;
	}

	public void endEdits() throws StdQTException {
		editing = false;
	}

	/** Adds count samples of the given duration each, from size bytes of data at offset. */
	public void addSample(QTHandleRef data, int offset, int size, int sampleDuration, SampleDescription description,
			int count, int flags) throws StdQTException {
		if (!editing)
			throw new StdQTException(-2014, "addSample outside beginEdits and endEdits");
		byte[] b = new byte[size];
		data.copyToArray(offset, b, 0, size);
		if (!descriptions.contains(description))
			descriptions.addElement(description);
		for (int i = 0; i < count; i++) {
			samples.addElement(new MediaSample(new QTHandle(b), duration, sampleDuration, description));
			duration += sampleDuration;
		}
	}

	public int getSampleCount() throws StdQTException {
		return samples.size();
	}

	public int getSampleDescriptionCount() throws StdQTException {
		return descriptions.size();
	}

	/** The description at index, from 1. */
	public SampleDescription getSampleDescription(int index) throws StdQTException {
		if (index < 1 || index > descriptions.size())
			throw new StdQTException(-50, "No sample description " + index);
		return (SampleDescription) descriptions.elementAt(index - 1);
	}

	/** The sample at time (or at sample index time when the samples are counted); maxSize and maxCount are not limited here. */
	public MediaSample getSample(int maxSize, int time, int maxCount) throws StdQTException {
		for (int i = 0; i < samples.size(); i++) {
			MediaSample s = (MediaSample) samples.elementAt(i);
			if (time >= s.time && time < s.time + s.duration)
				return s;
		}
		throw new StdQTException(-2014, "No sample at " + time);
	}
}
