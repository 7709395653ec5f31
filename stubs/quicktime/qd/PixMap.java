/*
 * Plain stand-in for QuickTime for Java's PixMap: the pixels of a QDGraphics, row by row, in
 * its pixel format.
 */
package quicktime.qd;

import quicktime.QTObject;
import quicktime.util.RawEncodedImage;

public class PixMap extends QTObject {
	int format, width, height;
	RawEncodedImage data;

	PixMap(int format, int width, int height, RawEncodedImage data) {
		this.format = format;
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public int getPixelFormat() {
		return format;
	}

	/** Bits per pixel. */
	public int getPixelSize() {
		return format == QDConstants.k24RGBPixelFormat ? 24 : 32;
	}

	public int getRowBytes() {
		return width * getPixelSize() / 8;
	}

	public RawEncodedImage getPixelData() {
		return data;
	}
}
