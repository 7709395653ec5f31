/*
 * Plain stand-in for DirectShow for Java's JavaSourceGraph: writes the frames Java code draws
 * into a movie file. No DirectShow encoder runs here: the file is the stand-in movie file that
 * DSFiltergraph plays (see there), holding each frame as PNG with its time, and the audio files
 * added with their start times.
 */
package de.humatic.dsj;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class JavaSourceGraph extends DSGraph {
	float frameRate;
	DSFilterInfo output;
	JavaSourceFilter source;
	Vector sources = new Vector();
	/** The frames written: their times (Integer) and PNG bytes. */
	Vector times = new Vector(), pngs = new Vector();
	int[] lastPixels;
	/** The time in ms of the next frame. */
	double clock;
	/** The audio files added and their start times. */
	Vector audio = new Vector();
	boolean written;

	JavaSourceGraph(int flags, int width, int height, float fps, String path, DSFilterInfo output,
			PropertyChangeListener listener) {
		super(path, flags, listener);
		this.width = width;
		this.height = height;
		this.frameRate = fps;
		this.output = output;
		source = new JavaSourceFilter(width, height);
	}

	public float getFrameRate() {
		return frameRate;
	}

	/** The surface of the graph's own source. */
	public Graphics2D getDrawingSurface() {
		return source.getDrawingSurface();
	}

	/** Adds a source whose surface gives the frames from now on. */
	public JavaSourceFilter insertJavaSourceFilter(int width, int height, float fps, int flags) {
		JavaSourceFilter f = new JavaSourceFilter(width, height);
		sources.addElement(f);
		return f;
	}

	/** Takes the current frame of the last source added (or of the graph's own) at the current time. */
	public void submitFrame() {
		JavaSourceFilter f = sources.isEmpty() ? source : (JavaSourceFilter) sources.lastElement();
		BufferedImage img = f.image;
		int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		if (lastPixels != null && Arrays.equals(lastPixels, pixels))
			return;
		lastPixels = pixels;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException("Could not keep the frame: " + e);
		}
		times.addElement(new Integer((int) Math.round(clock)));
		pngs.addElement(out.toByteArray());
	}

	/** Moves the time on by frames frames. */
	public void step(int frames) {
		clock += frames * 1000.0 / frameRate;
		duration = (int) Math.round(clock);
	}

	/** Adds the file of info, an audio file, at the current time. */
	public void addFilterToGraph(DSFilterInfo info) {
		audio.addElement(new Object[] { info.getName(), new Integer(getTime()) });
	}

	/** Writes the movie file. */
	public void stop() {
		super.stop();
		if (written)
			return;
		written = true;
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path));
			Properties p = new Properties();
			p.setProperty("width", String.valueOf(width));
			p.setProperty("height", String.valueOf(height));
			p.setProperty("duration", String.valueOf(duration));
			p.setProperty("frameRate", String.valueOf(frameRate));
			p.setProperty("frames", String.valueOf(times.size()));
			for (int i = 0; i < times.size(); i++) {
				p.setProperty("frame." + i, times.elementAt(i).toString());
				zip.putNextEntry(new ZipEntry(i + ".png"));
				zip.write((byte[]) pngs.elementAt(i));
				zip.closeEntry();
			}
			for (int i = 0; i < audio.size(); i++) {
				Object[] a = (Object[]) audio.elementAt(i);
				p.setProperty("audio." + i, a[0] + "@" + a[1]);
			}
			zip.putNextEntry(new ZipEntry(PROPERTIES));
			p.store(zip, null);
			zip.closeEntry();
			zip.close();
		} catch (IOException e) {
			throw new IllegalStateException("Could not write " + path + ": " + e);
		}
	}
}
