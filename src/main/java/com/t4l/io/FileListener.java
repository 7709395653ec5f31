package com.t4l.io;

import java.io.File;

/**
 * Told by a FileMonitor when files in the watched folder appear, vanish or change.
 */
public interface FileListener
{
	public void filesAdded(File[] files);

	public void filesRemoved(File[] files);

	public void filesModified(File[] files);
}
