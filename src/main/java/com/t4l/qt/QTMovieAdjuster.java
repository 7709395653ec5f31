package com.t4l.qt;

import java.util.List;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

/**
 * Adjusts one kind of track of a movie while its frames are read, so that what the track
 * shows at each time (a panorama's view, say) ends up in the frames.
 */
public interface QTMovieAdjuster {
	/**
	 * The times, in time_scale units up to max_time_value, at which a frame should be taken.
	 */
	public List getInterestingTimes(int time_scale, int max_time_value);

	/**
	 * Sets the movie up for the frame at time_value.
	 */
	public void adjustMovie(MovieController controller, Movie movie, int time_value, int max_time_value, int time_scale)
			throws Exception;

	/**
	 * The lowest alpha, from 0 to 255, the frames should keep.
	 */
	public int getMinimumAlpha();
}
