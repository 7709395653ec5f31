/*
 * Plain stand-in for QuickTime for Java's QTUtils: four-character codes and memory upkeep.
 */
package quicktime.util;

public class QTUtils {
	/** The four-character code of s, its first character in the high byte; short codes are padded with spaces. */
	public static int toOSType(String s) {
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | ((i < s.length() ? s.charAt(i) : ' ') & 0xff);
		return v;
	}

	public static String fromOSType(int type) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++)
			c[i] = (char) ((type >>> (24 - 8 * i)) & 0xff);
		return new String(c);
	}

	/** Asks for memory no longer used to be given back. */
	public static void reclaimMemory() {
		System.gc();
	}
}
