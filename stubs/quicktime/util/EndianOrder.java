/*
 * Plain stand-in for QuickTime for Java's EndianOrder: swaps between big-endian and the
 * native byte order of this machine.
 */
package quicktime.util;

import java.nio.ByteOrder;

public class EndianOrder {
	static final boolean LITTLE = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	public static int flipBigEndianToNative32(int value) {
		return LITTLE ? Integer.reverseBytes(value) : value;
	}

	public static int flipNativeToBigEndian32(int value) {
		return LITTLE ? Integer.reverseBytes(value) : value;
	}
}
