/*
 * Plain stand-in for DirectShow for Java's DSFiltergraph; no DirectShow graph runs here. A
 * graph opened from a file plays a stand-in movie file, as JavaSourceGraph writes it: a zip
 * holding movie.properties (size, duration in ms, frame rate, frame times) and one PNG per
 * frame. Its time runs with the clock while it plays; other files cannot be opened.
 */
package de.humatic.dsj;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

public class DSFiltergraph {
	static final String PROPERTIES = "movie.properties";

	String path;
	int flags;
	PropertyChangeListener listener;
	int width, height;
	/** In milliseconds. */
	int duration;
	/** The frames a second the movie file was written at. */
	float fps;
	/** The start time of each frame, in ms, and its PNG bytes. */
	int[] frameTimes = new int[0];
	byte[][] frames = new byte[0][];
	BufferedImage image;
	float volume = 1;
	boolean playing;
	int baseTime;
	long baseMillis;

	DSFiltergraph(String path, int flags, PropertyChangeListener listener) {
		this.path = path;
		this.flags = flags;
		this.listener = listener;
	}

	/** Opens the stand-in movie file at path. */
	public static DSFiltergraph createDSFiltergraph(String path, int flags, PropertyChangeListener listener)
			throws IOException {
		DSFiltergraph g = new DSFiltergraph(path, flags, listener);
		g.read(new File(path));
		return g;
	}

	void read(File file) throws IOException {
		ZipFile zip;
		try {
			zip = new ZipFile(file);
		} catch (IOException e) {
			throw new IOException("Not a movie this graph can play: " + file);
		}
		try {
			ZipEntry e = zip.getEntry(PROPERTIES);
			if (e == null)
				throw new IOException("Not a movie this graph can play: " + file);
			Properties p = new Properties();
			InputStream in = zip.getInputStream(e);
			p.load(in);
			in.close();
			width = Integer.parseInt(p.getProperty("width"));
			height = Integer.parseInt(p.getProperty("height"));
			duration = Integer.parseInt(p.getProperty("duration"));
			int n = Integer.parseInt(p.getProperty("frames"));
			fps = Float.parseFloat(p.getProperty("frameRate", "0"));
			frameTimes = new int[n];
			frames = new byte[n][];
			for (int i = 0; i < n; i++) {
				frameTimes[i] = Integer.parseInt(p.getProperty("frame." + i));
				frames[i] = readAll(zip.getInputStream(zip.getEntry(i + ".png")));
			}
		} catch (RuntimeException e) {
			throw new IOException("Damaged movie file: " + file);
		} finally {
			zip.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int k = in.read(b); k != -1; k = in.read(b))
			out.write(b, 0, k);
		in.close();
		return out.toByteArray();
	}

	/** The duration in ms. */
	public int getDuration() {
		return duration;
	}

	/** The time in ms: it runs with the clock while playing and stops at the end. */
	public int getTime() {
		long t = baseTime + (playing ? System.currentTimeMillis() - baseMillis : 0);
		return (int) Math.max(0, Math.min(duration, t));
	}

	public float getFrameRate() {
		return fps;
	}

	public void setTimeValue(int time) {
		baseTime = time;
		baseMillis = System.currentTimeMillis();
	}

	public void play() {
		setTimeValue(getTime());
		playing = true;
	}

	public void pause() {
		setTimeValue(getTime());
		playing = false;
	}

	public void stop() {
		pause();
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public Dimension getDisplaySize() {
		return new Dimension(width, height);
	}

	/** Decodes the frame shown at the current time. */
	public void redraw() {
		int t = getTime(), index = -1;
		for (int i = 0; i < frameTimes.length && frameTimes[i] <= t; i++)
			index = i;
		if (index < 0) {
			image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
			return;
		}
		try {
			image = ImageIO.read(new ByteArrayInputStream(frames[index]));
		} catch (IOException e) {
			throw new IllegalStateException("Damaged frame " + index + " in " + path);
		}
	}

	/** The frame last drawn by redraw. */
	public Image getImage() {
		if (image == null)
			redraw();
		return image;
	}

	public void dispose() {
		stop();
		frames = new byte[0][];
		frameTimes = new int[0];
		image = null;
	}
}
