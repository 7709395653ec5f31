/*
 * Objects that can build, drop and report on a cache.
 */
package com.t4l.awt;

public interface Cacheable {
	public void cache();
	public void uncache();
	public boolean isCached();
}
