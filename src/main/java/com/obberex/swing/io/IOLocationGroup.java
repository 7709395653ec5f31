package com.obberex.swing.io;

/**
 * A connection shared by several locations. Whoever works with the locations holds the
 * connection open with addConsumer() until releaseConsumer().
 */
public interface IOLocationGroup
{
	/** Returns a key to pass to releaseConsumer(). */
	public Object addConsumer();

	public void releaseConsumer(Object key);
}
