/*
 * Plain stand-in for QuickTime for Java's QDConstants: the QuickDraw pixel formats the
 * project reads.
 */
package quicktime.qd;

public interface QDConstants {
	/** Pixels of 4 bytes: alpha, red, green, blue. */
	public static final int k32ARGBPixelFormat = 32;
	/** Pixels of 3 bytes: red, green, blue. */
	public static final int k24RGBPixelFormat = 24;
}
