/*
 * Plain stand-in for QuickTime for Java's CSequence, a sequence of frames compressed with one
 * codec. No codec runs here: a frame is kept uncompressed, as the pixels of its QDGraphics.
 */
package quicktime.std.image;

import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.util.RawEncodedImage;

public class CSequence extends QTObject {
	ImageDescription description;
	byte[] previous;

	public CSequence(QDGraphics src, QDRect rect, int depth, int cType, CodecComponent codec, int spatialQuality,
			int temporalQuality, int keyFrameRate, Object colorTable, int flags) throws StdQTException {
		description = new ImageDescription(cType, "", rect.getWidth(), rect.getHeight());
	}

	public ImageDescription getDescription() {
		return description;
	}

	/** Puts the pixels of src into data; a frame equal to the one before is 100 alike, another 0. */
	public CompressedFrameInfo compressFrame(QDGraphics src, QDRect rect, int flags, RawEncodedImage data)
			throws StdQTException {
		byte[] pixels = src.getPixMap().getPixelData().getBytes();
		if (pixels.length > data.getSize())
			throw new StdQTException(-50, "The frame does not fit");
		data.copyFromArray(0, pixels, 0, pixels.length);
		int similarity = previous != null && java.util.Arrays.equals(previous, pixels) ? 100 : 0;
		previous = pixels;
		return new CompressedFrameInfo(pixels.length, similarity);
	}
}
