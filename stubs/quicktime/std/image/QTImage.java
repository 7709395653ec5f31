/*
 * Plain stand-in for QuickTime for Java's QTImage: the room a compressed image may need.
 */
package quicktime.std.image;

import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class QTImage {
	/** The largest size a frame of rect may take once compressed: here, its uncompressed size. */
	public static int getMaxCompressionSize(QDGraphics src, QDRect rect, int depth, int quality, int cType,
			CodecComponent codec) throws StdQTException {
		return rect.getWidth() * rect.getHeight() * Math.max(depth, 8) / 8;
	}
}
