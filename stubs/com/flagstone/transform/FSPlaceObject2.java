/*
 * Small working replacement for Flagstone Transform 2's FSPlaceObject2, standing for the Place2
 * tag of com.flagstone:transform 3 in its movie.
 */
package com.flagstone.transform;

public class FSPlaceObject2 extends FSMovieObject {
	Place2 tag;

	FSPlaceObject2(Place2 tag) {
		this.tag = tag;
	}

	public int getType() {
		return 26;
	}
}
