/*
 * Plain stand-in for QuickTime for Java's QTException: a QuickTime error with its error code.
 */
package quicktime;

public class QTException extends Exception {
	int errorCode;

	public QTException(String message) {
		super(message);
	}

	public QTException(int errorCode, String message) {
		super(message + " (" + errorCode + ")");
		this.errorCode = errorCode;
	}

	/** The name of a QuickTime error code, or the number when it has none here. */
	public static String errorCodeToString(int errorCode) {
		switch (errorCode) {
		case -36: return "ioErr";
		case -43: return "fnfErr";
		case -50: return "paramErr";
		case -61: return "wrPermErr";
		case -108: return "memFullErr";
		case -128: return "userCanceledErr";
		case -2009: return "invalidTrack";
		case -2014: return "invalidDuration";
		case -2048: return "noMovieFound";
		case -2093: return "qtNotInstalled";
		case -2101: return "invalidAtomErr";
		case -8960: return "codecErr";
		case -8961: return "noCodecErr";
		case -9405: return "couldntGetRequiredComponent";
		}
		return String.valueOf(errorCode);
	}

	public int errorCode() {
		return errorCode;
	}
}
