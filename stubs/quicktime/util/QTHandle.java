/*
 * Plain stand-in for QuickTime for Java's QTHandle: a block of bytes of a given size.
 */
package quicktime.util;

public class QTHandle extends QTHandleRef {
	public QTHandle() {
		super(new byte[0]);
	}

	public QTHandle(byte[] bytes) {
		super(bytes.clone());
	}

	public QTHandle(int size, boolean clear) {
		super(new byte[size]);
	}
}
