/*
 * Plain stand-in for QuickTime for Java's QTHandleRef: a block of bytes held for QuickTime.
 */
package quicktime.util;

import quicktime.QTObject;

public class QTHandleRef extends QTObject {
	protected byte[] bytes;

	protected QTHandleRef(byte[] bytes) {
		this.bytes = bytes;
	}

	public int getSize() {
		return bytes.length;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public void copyToArray(int offset, byte[] dest, int destOffset, int length) {
		System.arraycopy(bytes, offset, dest, destOffset, length);
	}

	public void copyFromArray(int offset, byte[] src, int srcOffset, int length) {
		System.arraycopy(src, srcOffset, bytes, offset, length);
	}
}
