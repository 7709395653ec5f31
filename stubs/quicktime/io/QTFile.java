/*
 * Plain stand-in for QuickTime for Java's QTFile: a java.io.File that QuickTime can make
 * into a movie file.
 */
package quicktime.io;

import java.io.File;

import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

public class QTFile extends File {
	public QTFile(String path) {
		super(path);
	}

	public QTFile(File file) {
		super(file.getPath());
	}

	/** Creates this file as an empty movie file, replacing what it held. */
	public void createMovieFile(int creator, int flags) throws StdQTException {
		Movie.createMovieFile(this, creator, flags);
	}
}
