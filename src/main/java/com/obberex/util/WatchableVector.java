package com.obberex.util;

/**
 * The WatchableVector of com.t4l.util under the name the location classes use.
 */
public class WatchableVector extends com.t4l.util.WatchableVector {

	public WatchableVector() {
		super();
	}
}
