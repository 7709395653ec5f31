/*
 * Plain stand-in for QuickTime for Java's Movie; no QuickTime plays or decodes anything here.
 * A movie keeps its time scale, duration, size, tracks, volume and play rate; its time runs
 * with the clock at its rate. A stand-in movie file is a zip of these values, as properties,
 * and of the bytes of each media sample, so a movie opened from a file holds the frames and
 * duration stored in it; other files are not movies to it.
 */
package quicktime.std.movies;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;

public class Movie extends QTObject {
	/** QuickTime's error for a file that holds no movie. */
	static final int NO_MOVIE_FOUND = -2048;
	static final String PROPERTIES = "movie.properties";

	int timeScale = 600;
	int duration;
	int width, height;
	float volume = 1;
	boolean active;
	Vector tracks = new Vector();
	MovieProgress progress;
	QDGraphics gworld;
	int prerollTime;
	/** The time and clock reading when the rate was last set. */
	int baseTime;
	long baseMillis;
	float rate;
	/** The movies whose rate is not 0. */
	static Vector playing = new Vector();

	/** Creates file as an empty movie file and returns its movie. */
	public static Movie createMovieFile(QTFile file, int creator, int flags) throws StdQTException {
		Movie m = new Movie();
		m.save(file);
		return m;
	}

	/** Reads the movie stored in a stand-in movie file. */
	public static Movie fromFile(OpenMovieFile omf) throws StdQTException {
		File file = omf.getFile();
		Movie m = new Movie();
		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			ZipEntry e = zip.getEntry(PROPERTIES);
			if (e == null)
				throw new StdQTException(NO_MOVIE_FOUND, "Not a movie file: " + file);
			Properties p = new Properties();
			InputStream in = zip.getInputStream(e);
			p.load(in);
			in.close();
			m.timeScale = Integer.parseInt(p.getProperty("timeScale"));
			m.duration = Integer.parseInt(p.getProperty("duration"));
			m.width = Integer.parseInt(p.getProperty("width"));
			m.height = Integer.parseInt(p.getProperty("height"));
			m.volume = Float.parseFloat(p.getProperty("volume"));
			int n = Integer.parseInt(p.getProperty("tracks"));
			for (int i = 0; i < n; i++) {
				String k = "track." + i + ".";
				Track t = m.addTrack(Float.parseFloat(p.getProperty(k + "width")),
						Float.parseFloat(p.getProperty(k + "height")), 0);
				t.layer = Integer.parseInt(p.getProperty(k + "layer"));
				t.edits = Integer.parseInt(p.getProperty(k + "edits"));
				t.offset = Integer.parseInt(p.getProperty(k + "offset"));
				if (p.getProperty(k + "media.") != null)
					Media.read(t, p, k + "media.", zip);
			}
		} catch (IOException e) {
			throw new StdQTException(NO_MOVIE_FOUND, "Not a movie file: " + file);
		} catch (RuntimeException e) {
			throw new StdQTException(NO_MOVIE_FOUND, "Damaged movie file: " + file);
		} finally {
			try {
				if (zip != null)
					zip.close();
			} catch (IOException e) {
			}
		}
		return m;
	}

	void save(File file) throws StdQTException {
		Properties p = new Properties();
		p.setProperty("timeScale", String.valueOf(timeScale));
		p.setProperty("duration", String.valueOf(getDuration()));
		p.setProperty("width", String.valueOf(width));
		p.setProperty("height", String.valueOf(height));
		p.setProperty("volume", String.valueOf(volume));
		p.setProperty("tracks", String.valueOf(tracks.size()));
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
			try {
				for (int i = 0; i < tracks.size(); i++) {
					Track t = (Track) tracks.elementAt(i);
					String k = "track." + i + ".";
					p.setProperty(k + "width", String.valueOf(t.width));
					p.setProperty(k + "height", String.valueOf(t.height));
					p.setProperty(k + "layer", String.valueOf(t.layer));
					p.setProperty(k + "edits", String.valueOf(t.edits));
					p.setProperty(k + "offset", String.valueOf(t.offset));
					if (t.media != null)
						t.media.write(p, k + "media.", zip);
				}
				zip.putNextEntry(new ZipEntry(PROPERTIES));
				p.store(zip, null);
				zip.closeEntry();
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			throw new StdQTException(-36, e.toString());
		}
		if (progress != null)
			progress.execute(this, 0, 0, 1f);
	}

	/** Stores the movie in the file that omf opened for writing. */
	public void addResource(OpenMovieFile omf, int resId, String name) throws StdQTException {
		if (!omf.isWritable())
			throw new StdQTException(-61, "The movie file is not open for writing");
		save(omf.getFile());
	}

	/** Stores the movie, with all its data, in file. */
	public void flatten(int flags, QTFile file, int creator, int scriptTag, int createFlags, int resId,
			String name) throws StdQTException {
		save(file);
	}

	/** Copies duration of this movie from start into dest at destStart. */
	public void insertSegment(Movie dest, int start, int duration, int destStart) throws StdQTException {
		if (start < 0 || duration < 0 || start + duration > getDuration())
			throw new StdQTException(-50, "Segment outside the movie");
		long d = (long) duration * dest.timeScale / timeScale;
		dest.duration = Math.max(dest.getDuration(), destStart + (int) d);
		dest.width = Math.max(dest.width, width);
		dest.height = Math.max(dest.height, height);
	}

	/** Writes the movie to file as a movie file of the given type. */
	public void convertToFile(QTFile file, int fileType, int creator, int scriptTag, int flags) throws StdQTException {
		save(file);
	}

	public void deleteSegment(int start, int length) throws StdQTException {
		if (start < 0 || length < 0 || start + length > getDuration())
			throw new StdQTException(-50, "Segment outside the movie");
		duration = getDuration() - length;
		for (int i = 0; i < tracks.size(); i++)
			((Track) tracks.elementAt(i)).cut(start, length);
	}

	public QDRect getBounds() throws StdQTException {
		return new QDRect(0, 0, width, height);
	}

	/** The duration in the movie's time scale: its own, or that of its longest track. */
	public int getDuration() {
		int d = duration;
		for (int i = 0; i < tracks.size(); i++)
			d = Math.max(d, ((Track) tracks.elementAt(i)).getDuration());
		return d;
	}

	public int getTimeScale() {
		return timeScale;
	}

	public int getTrackCount() {
		return tracks.size();
	}

	/** The track at index, from 1. */
	public Track getIndTrack(int index) throws StdQTException {
		if (index < 1 || index > tracks.size())
			throw new StdQTException(-2009, "No track " + index);
		return (Track) tracks.elementAt(index - 1);
	}

	/** The track with the given id; ids are given from 1 in the order tracks are added. */
	public Track getTrack(int id) throws StdQTException {
		return getIndTrack(id);
	}

	/** The index-th track (from 1) whose media has the given type, such as 'vide'. */
	public Track getIndTrackType(int index, int mediaType, int flags) throws StdQTException {
		int n = 0;
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.elementAt(i);
			if (t.getMedia() != null && t.getMedia().getHandlerDescription().subType == mediaType && ++n == index)
				return t;
		}
		throw new StdQTException(-2009, "No track of that type");
	}

	/** Adds a track of the given size. */
	public Track addTrack(float width, float height, float volume) throws StdQTException {
		Track t = new Track(this, tracks.size() + 1, width, height);
		tracks.addElement(t);
		this.width = Math.max(this.width, (int) width);
		this.height = Math.max(this.height, (int) height);
		return t;
	}

	public Track newTrack(float width, float height, float volume) throws StdQTException {
		return addTrack(width, height, volume);
	}

	/** A picture of the frame of the first video track at time, or a blank one of the movie's size. */
	public Pict getPict(int time) throws QTException {
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.elementAt(i);
			if (t.media instanceof VideoMedia) {
				long mediaTime = (long) (time - t.getOffset()) * t.media.getTimeScale() / timeScale;
				BufferedImage frame = ((VideoMedia) t.media).getFrame((int) mediaTime);
				if (frame != null)
					return new Pict(frame);
			}
		}
		return new Pict(Math.max(1, width), Math.max(1, height));
	}

	public Pict getPosterPict() throws QTException {
		return getPict(0);
	}

	public void setActive(boolean active) throws StdQTException {
		this.active = active;
	}

	public void setGWorld(QDGraphics port, Object device) throws StdQTException {
		gworld = port;
	}

	public void setProgressProc(MovieProgress progress) throws StdQTException {
		this.progress = progress;
	}

	public float getVolume() throws StdQTException {
		return volume;
	}

	public void setVolume(float volume) throws StdQTException {
		this.volume = volume;
	}

	public void prePreroll(int time, float rate) throws StdQTException {
		prerollTime = time;
	}

	public void preroll(int time, float rate) throws StdQTException {
		prerollTime = time;
	}

	/** The current time: it runs from the time last set at the rate, and stops at either end. */
	public int getTime() throws StdQTException {
		long t = baseTime + (long) ((System.currentTimeMillis() - baseMillis) * rate * timeScale / 1000);
		return (int) Math.max(0, Math.min(getDuration(), t));
	}

	public void setTimeValue(int time) throws StdQTException {
		baseTime = time;
		baseMillis = System.currentTimeMillis();
	}

	private float preferredRate = 1;

	public float getRate() throws StdQTException {
		return rate;
	}

	public void setRate(float rate) throws StdQTException {
		setTimeValue(getTime());
		this.rate = rate;
		synchronized (playing) {
			playing.removeElement(this);
			if (rate != 0)
				playing.addElement(this);
		}
	}

	/** The rate start() plays at. */
	public void setPreferredRate(float rate) throws StdQTException {
		preferredRate = rate;
	}

	public void start() throws StdQTException {
		setRate(preferredRate);
	}

	public void stop() throws StdQTException {
		setRate(0);
	}

	/** Whether the movie has played to its end. */
	public boolean isDone() throws StdQTException {
		return rate > 0 ? getTime() >= getDuration() : rate < 0 && getTime() <= 0;
	}

	/** Brings the time up to date, stopping the movie at its end. */
	public void update() throws StdQTException {
		int t = getTime();
		if (rate != 0 && (t >= getDuration() || t <= 0 && rate < 0))
			stop();
	}

	/** Brings every playing movie up to date. */
	public static void taskAll(int maxMilliseconds) throws StdQTException {
		Object[] movies;
		synchronized (playing) {
			movies = playing.toArray();
		}
		for (int i = 0; i < movies.length; i++)
			((Movie) movies[i]).update();
	}
}
