package com.t4l.io;

/**
 * A document that is saved to a file.
 */
public interface FileSaveable
{
	/** Saves to the document's file, and returns whether it was saved. */
	public boolean save();
}
