/*
 * Plain stand-in for QuickTime for Java's OpenMovieFile: a movie file opened for reading or
 * writing.
 */
package quicktime.io;

import quicktime.QTObject;

public class OpenMovieFile extends QTObject {
	QTFile file;
	boolean write;
	boolean open = true;

	OpenMovieFile(QTFile file, boolean write) {
		this.file = file;
		this.write = write;
	}

	public static OpenMovieFile asRead(QTFile file) throws QTIOException {
		if (!file.exists())
			throw new QTIOException(-43, "File not found: " + file);
		return new OpenMovieFile(file, false);
	}

	public static OpenMovieFile asWrite(QTFile file) throws QTIOException {
		return new OpenMovieFile(file, true);
	}

	public QTFile getFile() {
		return file;
	}

	public boolean isWritable() {
		return write && open;
	}

	public void close() {
		open = false;
	}
}
