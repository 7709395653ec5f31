/*
 * Plain stand-in for QuickTime for Java's DataRef: a reference to the bytes a QuickTime object
 * reads, here kept in memory, with the file type they are read as.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.util.QTHandleRef;

public class DataRef extends QTObject {
	QTHandleRef data;
	int extensionType;
	String fileType;

	public DataRef(QTHandleRef data) throws StdQTException {
		this.data = data;
	}

	public DataRef(QTHandleRef data, int extensionType, String fileType) throws StdQTException {
		this.data = data;
		this.extensionType = extensionType;
		this.fileType = fileType;
	}

	/** The bytes referred to. */
	public byte[] getBytes() {
		return data.getBytes();
	}
}
