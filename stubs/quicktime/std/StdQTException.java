/*
 * Plain stand-in for QuickTime for Java's StdQTException: an error from the QuickTime
 * toolbox, with its error code.
 */
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
	public StdQTException(int errorCode, String message) {
		super(errorCode, message);
	}
}
