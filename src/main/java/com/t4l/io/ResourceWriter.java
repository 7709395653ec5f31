package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the data of one resource when its manager asks for it.
 */
public interface ResourceWriter
{
	public void outputResource(OutputStream out) throws IOException;

	/** Whether the output may be compared with other resources to drop duplicates. */
	public boolean isComparable();
}
