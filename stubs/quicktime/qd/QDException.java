/*
 * Plain stand-in for QuickTime for Java's QDException: an error from QuickDraw.
 */
package quicktime.qd;

import quicktime.QTException;

public class QDException extends QTException {
	public QDException(int errorCode, String message) {
		super(errorCode, message);
	}
}
