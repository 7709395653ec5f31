package com.t4l.doc;

/**
 * Something that can hold unsaved changes and save them.
 */
public interface Saveable {
	public boolean isDirty();

	/**
	 * @return false if the save did not happen, e.g. because the user cancelled it
	 */
	public boolean save() throws Exception;
}
