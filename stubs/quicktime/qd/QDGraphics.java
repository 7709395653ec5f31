/*
 * Plain stand-in for QuickTime for Java's QDGraphics: an offscreen picture of a given size
 * whose pixels are held in a PixMap.
 */
package quicktime.qd;

import java.awt.image.BufferedImage;

import quicktime.QTObject;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

/**
 * Accepts only 32-bit ARGB and 24-bit RGB pixel formats and throws for any other, whereas
 * QuickTime's QDGraphics supports many more pixel formats.
 */
public class QDGraphics extends QTObject {
	QDRect bounds;
	PixMap pixMap;

	public QDGraphics(QDRect bounds) throws QDException {
		this(QDConstants.k32ARGBPixelFormat, bounds);
	}

	/** A picture in the given pixel format; 0 gives the default, 32-bit ARGB. */
	public QDGraphics(int pixelFormat, QDRect bounds) throws QDException {
		if (pixelFormat == 0)
			pixelFormat = QDConstants.k32ARGBPixelFormat;
		if (pixelFormat != QDConstants.k32ARGBPixelFormat && pixelFormat != QDConstants.k24RGBPixelFormat)
			throw new QDException(-4, "Unsupported pixel format " + pixelFormat);
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0)
			throw new QDException(-50, "Empty bounds " + bounds);
		this.bounds = bounds;
		int size = bounds.getWidth() * bounds.getHeight() * (pixelFormat == QDConstants.k24RGBPixelFormat ? 3 : 4);
		pixMap = new PixMap(pixelFormat, bounds.getWidth(), bounds.getHeight(),
				RawEncodedImage.fromQTHandle(new QTHandle(size, true)));
	}

	public PixMap getPixMap() {
		return pixMap;
	}

	/** Draws image scaled into the rectangle r of this picture. */
	public void draw(BufferedImage image, QDRect r) {
		int w = pixMap.width, h = pixMap.height;
		BufferedImage all = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] argb = new int[w * h];
		byte[] b = pixMap.data.getBytes();
		int bpp = pixMap.getPixelSize() / 8;
		for (int i = 0; i < argb.length; i++) {
			int o = i * bpp;
			argb[i] = bpp == 4 ? ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff)
					: 0xff000000 | ((b[o] & 0xff) << 16) | ((b[o + 1] & 0xff) << 8) | (b[o + 2] & 0xff);
		}
		all.setRGB(0, 0, w, h, argb, 0, w);
		java.awt.Graphics2D g = all.createGraphics();
		g.drawImage(image, r.getX() - bounds.getX(), r.getY() - bounds.getY(), r.getWidth(), r.getHeight(), null);
		g.dispose();
		all.getRGB(0, 0, w, h, argb, 0, w);
		for (int i = 0; i < argb.length; i++) {
			int o = i * bpp, p = argb[i];
			if (bpp == 4)
				b[o++] = (byte) (p >>> 24);
			b[o] = (byte) (p >> 16);
			b[o + 1] = (byte) (p >> 8);
			b[o + 2] = (byte) p;
		}
		pixMap.data.copyFromArray(0, b, 0, b.length);
	}
}
