/*
 * Small working replacement for Flagstone Transform 2's FSPlaceObject, standing for the Place
 * tag of com.flagstone:transform 3 in its movie.
 */
package com.flagstone.transform;

public class FSPlaceObject extends FSMovieObject {
	Place tag;

	FSPlaceObject(Place tag) {
		this.tag = tag;
	}

	public int getType() {
		return 4;
	}
}
