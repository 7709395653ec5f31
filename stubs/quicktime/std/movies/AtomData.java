/*
 * Plain stand-in for QuickTime for Java's AtomData: the data of a leaf atom.
 */
package quicktime.std.movies;

public class AtomData {
	byte[] bytes;

	AtomData(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	/** The big-endian int at offset. */
	public int getInt(int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8)
				| (bytes[offset + 3] & 0xff);
	}
}
