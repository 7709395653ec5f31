/*
 * Plain stand-in for QuickTime for Java's Media: the samples of a track, each with its bytes,
 * duration and description, in the media's time scale.
 */
package quicktime.std.movies.media;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;
import quicktime.util.QTHandleRef;

/**
 * Keeps each sample's bytes in memory as a MediaSample. Samples sit end to end, starting at the
 * media's running duration, and each description is listed once. This differs from QuickTime,
 * which stores sample data through the media's data reference; here dataRef is only held. The
 * stub's own write and read carry the media through the zip that Movie saves and opens. They store
 * it as properties under a prefix, plus one zip entry per sample. A sample with no description is
 * written with index -1 and read back as null.
 */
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

	/** Stores this media in a movie file: its values under prefix in p, each sample's bytes as an entry. */
	public void write(Properties p, String prefix, ZipOutputStream zip) throws IOException {
		String kind = this instanceof VideoMedia ? "video" : this instanceof SoundMedia ? "sound"
				: this instanceof MusicMedia ? "music" : "generic";
		p.setProperty(prefix, kind + "," + handlerType + "," + timeScale);
		p.setProperty(prefix + "descriptions", String.valueOf(descriptions.size()));
		for (int i = 0; i < descriptions.size(); i++) {
			Object d = descriptions.elementAt(i);
			String v;
			if (d instanceof ImageDescription) {
				ImageDescription id = (ImageDescription) d;
				v = "image," + id.getCType() + "," + id.getWidth() + "," + id.getHeight() + "," + id.getName();
			} else {
				SoundDescription sd = (SoundDescription) d;
				v = "sound," + sd.type + "," + sd.channels + "," + sd.sampleSize + "," + sd.sampleRate;
			}
			p.setProperty(prefix + "description." + i, v);
		}
		p.setProperty(prefix + "samples", String.valueOf(samples.size()));
		for (int i = 0; i < samples.size(); i++) {
			MediaSample m = (MediaSample) samples.elementAt(i);
			p.setProperty(prefix + "sample." + i, m.time + "," + m.duration + "," + descriptions.indexOf(m.description));
			zip.putNextEntry(new ZipEntry(prefix + "sample." + i));
			zip.write(m.data.getBytes());
			zip.closeEntry();
		}
	}

	/** Reads the media that write stored under prefix, for track. */
	public static Media read(Track track, Properties p, String prefix, ZipFile zip) throws IOException {
		String[] head = p.getProperty(prefix).split(",");
		int type = Integer.parseInt(head[1]), scale = Integer.parseInt(head[2]);
		Media m;
		try {
			if (head[0].equals("video"))
				m = new VideoMedia(track, scale);
			else if (head[0].equals("sound"))
				m = new SoundMedia(track, scale);
			else if (head[0].equals("music"))
				m = new MusicMedia(track, scale);
			else
				m = new GenericMedia(track, type, scale);
		} catch (StdQTException e) {
			throw new IOException(e.toString());
		}
		int n = Integer.parseInt(p.getProperty(prefix + "descriptions"));
		for (int i = 0; i < n; i++) {
			String[] d = p.getProperty(prefix + "description." + i).split(",", 5);
			if (d[0].equals("image"))
				m.descriptions.addElement(new ImageDescription(Integer.parseInt(d[1]), d[4], Integer.parseInt(d[2]),
						Integer.parseInt(d[3])));
			else
				m.descriptions.addElement(new SoundDescription(Integer.parseInt(d[1]), Integer.parseInt(d[2]),
						Integer.parseInt(d[3]), Float.parseFloat(d[4])));
		}
		n = Integer.parseInt(p.getProperty(prefix + "samples"));
		for (int i = 0; i < n; i++) {
			String[] v = p.getProperty(prefix + "sample." + i).split(",");
			int index = Integer.parseInt(v[2]);
			byte[] b = readAll(zip, prefix + "sample." + i);
			m.samples.addElement(new MediaSample(new QTHandle(b), Integer.parseInt(v[0]), Integer.parseInt(v[1]),
					index < 0 ? null : (SampleDescription) m.descriptions.elementAt(index)));
			m.duration = Math.max(m.duration, Integer.parseInt(v[0]) + Integer.parseInt(v[1]));
		}
		return m;
	}

	static byte[] readAll(ZipFile zip, String name) throws IOException {
		ZipEntry e = zip.getEntry(name);
		if (e == null)
			throw new IOException("Missing " + name);
		java.io.InputStream in = zip.getInputStream(e);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int k = in.read(b); k != -1; k = in.read(b))
			out.write(b, 0, k);
		in.close();
		return out.toByteArray();
	}
}
