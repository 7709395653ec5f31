/*
 * Plain stand-in for QuickTime for Java's QTObject, the root of the objects that stand for
 * QuickTime data: it keeps whether the object was disposed.
 */
package quicktime;

public class QTObject {
	protected boolean disposed;

	public void disposeQTObject() throws QTException {
		disposed = true;
	}
}
