/*
 * Small working replacement for Flagstone Transform 2's FSShowFrame: the tag that ends a frame,
 * standing for the ShowFrame of com.flagstone:transform 3 in its movie.
 */
package com.flagstone.transform;

public class FSShowFrame extends FSMovieObject {
	public int getType() {
		return 1;
	}
}
