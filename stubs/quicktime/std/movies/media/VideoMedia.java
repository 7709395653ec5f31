/*
 * Plain stand-in for QuickTime for Java's VideoMedia: a media of type 'vide', whose samples are
 * images.
 */
package quicktime.std.movies.media;

import java.awt.image.BufferedImage;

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

	/**
	 * The frame shown at time, in this media's time scale, from a sample that holds 32-bit ARGB
	 * pixels of its description's size; null when there is none.
	 */
	public BufferedImage getFrame(int time) {
		for (int i = 0; i < samples.size(); i++) {
			MediaSample m = (MediaSample) samples.elementAt(i);
			if (time < m.time || time >= m.time + m.duration || !(m.description instanceof ImageDescription))
				continue;
			ImageDescription d = (ImageDescription) m.description;
			byte[] b = m.data.getBytes();
			if (d.getWidth() <= 0 || d.getHeight() <= 0 || b.length != d.getWidth() * d.getHeight() * 4)
				return null;
			int[] argb = new int[b.length / 4];
			for (int k = 0; k < argb.length; k++)
				argb[k] = ((b[4 * k] & 0xff) << 24) | ((b[4 * k + 1] & 0xff) << 16) | ((b[4 * k + 2] & 0xff) << 8)
						| (b[4 * k + 3] & 0xff);
			BufferedImage image = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, d.getWidth(), d.getHeight(), argb, 0, d.getWidth());
			return image;
		}
		return null;
	}
}
