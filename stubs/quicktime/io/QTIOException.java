/*
 * Plain stand-in for QuickTime for Java's QTIOException: a file error reported by QuickTime.
 */
package quicktime.io;

import quicktime.QTException;

public class QTIOException extends QTException {
	public QTIOException(int errorCode, String message) {
		super(errorCode, message);
	}
}
