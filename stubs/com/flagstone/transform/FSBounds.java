/*
 * Small working replacement for Flagstone Transform 2's FSBounds, holding a Bounds of
 * com.flagstone:transform 3: a rectangle in twips given by its corners.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Bounds;

public class FSBounds {
	Bounds bounds;

	public FSBounds(int minX, int minY, int maxX, int maxY) {
		bounds = new Bounds(minX, minY, maxX, maxY);
	}

	public int getWidth() {
		return bounds.getWidth();
	}

	public int getHeight() {
		return bounds.getHeight();
	}
}
