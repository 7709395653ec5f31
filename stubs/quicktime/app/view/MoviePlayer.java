/*
 * Plain stand-in for QuickTime for Java's MoviePlayer: plays a movie, its time running at the
 * rate set.
 */
package quicktime.app.view;

import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

public class MoviePlayer {
	Movie movie;

	public MoviePlayer(Movie movie) {
		this.movie = movie;
	}

	public Movie getMovie() {
		return movie;
	}

	public int getDuration() throws StdQTException {
		return movie.getDuration();
	}

	public int getTime() throws StdQTException {
		return movie.getTime();
	}

	public void setTime(int time) throws StdQTException {
		movie.setTimeValue(time);
	}

	public void setRate(float rate) throws StdQTException {
		movie.setRate(rate);
	}
}
