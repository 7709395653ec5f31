package com.t4l;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Image loading used before the rest of the library is up (splash screens, registration images).
 */
public class Utilities {
	private static final Panel observer = new Panel();

	/**
	 * Returns null when the URL is null or the image cannot be read.
	 */
	public static BufferedImage loadImage(URL url) {
		if (url == null)
			return null;
		try {
			BufferedImage bi = ImageIO.read(url);
			if (bi != null)
				return bi;
		} catch (Exception e) {
		}
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		return makeBufferedImage(image);
	}

	/**
	 * Waits for the image to load and copies it into an ARGB image. A BufferedImage is returned
	 * as it is.
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image == null)
			return null;
		if (image instanceof BufferedImage)
			return (BufferedImage)image;
		MediaTracker tracker = new MediaTracker(observer);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
		}
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
