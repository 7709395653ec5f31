/*
 * Plain stand-in for QuickTime for Java's RawEncodedImage: image bytes, which may share the
 * block of a QTHandle.
 */
package quicktime.util;

public class RawEncodedImage extends QTHandleRef {
	RawEncodedImage(byte[] bytes) {
		super(bytes);
	}

	/** An image whose bytes are those of handle, so a change to one shows in the other. */
	public static RawEncodedImage fromQTHandle(QTHandle handle) {
		return new RawEncodedImage(handle.bytes);
	}
}
