/*
 * Plain stand-in for QuickTime for Java's MovieController: controls a movie drawn into a
 * QDGraphics port while it is active.
 */
package quicktime.std.movies;

import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTException;

public class MovieController extends QTObject {
	Movie movie;
	QDGraphics port;
	boolean active;

	public MovieController(Movie movie) throws StdQTException {
		this.movie = movie;
	}

	public void activate(QDGraphics port, boolean activate) throws StdQTException {
		this.port = port;
		active = activate;
	}

	public void deactivate() throws StdQTException {
		active = false;
	}

	public void setPort(QDGraphics port) throws StdQTException {
		this.port = port;
	}
}
