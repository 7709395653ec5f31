/*
 * Plain stand-in for QuickTime for Java's QTSession. QuickTime is not present here: open() and
 * initializeVR() fail with a QTException, so no session is ever open and the callers take their
 * paths for a machine without QuickTime.
 */
package quicktime;

public class QTSession {
	/** The error QuickTime reports when it cannot be initialized. */
	static final int NOT_INSTALLED = -2093;

	private static int openCount;
	/** The major version of the QuickTime found: 0, as none is. */
	private static int majorVersion;
	private static boolean vr;

	public static void open() throws QTException {
		throw new QTException(NOT_INSTALLED, "QuickTime is not installed");
	}

	public static void close() {
		if (openCount > 0)
			openCount--;
	}

	public static boolean isInitialized() {
		return openCount > 0;
	}

	public static int getMajorVersion() {
		return majorVersion;
	}

	public static void initializeVR() throws QTException {
		if (!isInitialized())
			throw new QTException(NOT_INSTALLED, "QuickTime VR is not installed");
		vr = true;
	}

	public static boolean isVRInitialized() {
		return vr;
	}
}
