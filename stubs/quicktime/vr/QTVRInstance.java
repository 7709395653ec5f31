/*
 * Plain stand-in for QuickTime for Java's QTVRInstance: the view of a QuickTime VR track, kept
 * as its pan angle.
 */
package quicktime.vr;

import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;

public class QTVRInstance extends QTObject {
	Track track;
	MovieController controller;
	float panAngle;

	public QTVRInstance(Track track, MovieController controller) throws StdQTException {
		this.track = track;
		this.controller = controller;
	}

	/** Turns the view to angle degrees, kept from 0 to 360. */
	public void setPanAngle(float angle) throws StdQTException {
		angle %= 360;
		panAngle = angle < 0 ? angle + 360 : angle;
	}
}
