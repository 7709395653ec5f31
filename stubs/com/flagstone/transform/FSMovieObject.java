/*
 * Part of the small working replacement for Flagstone Transform 2: the common type of the FS
 * tags, each knowing its SWF tag type.
 */
package com.flagstone.transform;

public abstract class FSMovieObject {
	/** The SWF tag type code. */
	public abstract int getType();
}
