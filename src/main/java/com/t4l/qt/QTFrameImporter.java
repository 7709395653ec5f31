package com.t4l.qt;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDRect;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.SoundMedia;

/**
 * Reads the frames of the first video track of a movie, one per sample, through QuickTime. A
 * QTSession stays open from construction until dispose.
 */
public class QTFrameImporter implements FrameImporter {
	/** 'vide' */
	static final int VIDEO_TYPE = 1986618469;

	File file;
	Movie movie;
	Dimension size;
	int timeScale;
	/** The movie time (Integer) at which each frame starts, and its length in timeScale. */
	Vector times = new Vector();
	Vector lengths = new Vector();
	int index = 0;
	boolean disposed = false;

	public QTFrameImporter(File file) throws Exception {
		this.file = file;
		QTSession.open();
		try {
			movie = MiscQT.readMovie(file);
			QDRect r = movie.getBounds();
			size = new Dimension(r.getWidth(), r.getHeight());
			Track track = movie.getIndTrackType(1, VIDEO_TYPE, 1);
			Media media = track.getMedia();
			timeScale = media.getTimeScale();
			int t = 0;
			while (t < media.getDuration()) {
				MediaSample sample = media.getSample(0, t, 1);
				times.add(new Integer(track.getOffset()
						+ (int) ((long) sample.time * movie.getTimeScale() / timeScale)));
				lengths.add(new Integer(sample.duration));
				t = Math.max(t + 1, sample.time + sample.duration);
			}
		} catch (Exception e) {
			QTSession.close();
			throw e;
		}
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public int getImageType() {
		return BufferedImage.TYPE_INT_ARGB;
	}

	public boolean hasNext() {
		return index < times.size();
	}

	/**
	 * Returns null after the last frame, or when QuickTime fails to draw the frame.
	 */
	public BufferedImage nextFrame(BufferedImage dest) {
		if (disposed)
			throw new IllegalStateException("This importer has already been disposed."); //$NON-NLS-1$
		if (!hasNext())
			return null;
		BufferedImage image;
		try {
			int time = ((Integer) times.get(index)).intValue();
			image = QTImage.getImageFromPict(movie.getPict(time), size);
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
		index++;
		if (dest == null)
			return image;
		Graphics2D g = dest.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return dest;
	}

	public int getFrameLength(int n) {
		return ((Integer) lengths.get(n)).intValue();
	}

	public int getTimeScale() {
		return timeScale;
	}

	/**
	 * The movie's sound as one track holding a WAV copy of it; empty when the movie has no sound
	 * or it cannot be extracted.
	 */
	public AudioTrack[] getAudioTracks() {
		try {
			boolean hasSound = false;
			for (int i = 1; i <= movie.getTrackCount(); i++) {
				if (movie.getTrack(i).getMedia() instanceof SoundMedia)
					hasSound = true;
			}
			if (!hasSound)
				return new AudioTrack[0];
			File wav = MiscQT.extractAudioAsWAVFile(file, null);
			if (wav == null)
				return new AudioTrack[0];
			AudioTrack track = new AudioTrack();
			track.addAudioEntry(new AudioEntry(0, wav, MiscIO.getFileNameWithoutSuffix(file)));
			return new AudioTrack[] { track };
		} catch (Exception e) {
			ErrorManager.println(e);
			return new AudioTrack[0];
		}
	}

	public void dispose() {
		if (disposed)
			return;
		disposed = true;
		try {
			movie.disposeQTObject();
		} catch (QTException e) {
			ErrorManager.println(e);
		}
		QTSession.close();
	}
}
