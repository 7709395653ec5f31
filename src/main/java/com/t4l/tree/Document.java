package com.t4l.tree;

/**
 * A tree of DocumentNodes. Each node is found by its ID, and values set here are shared by the
 * whole document.
 */
public interface Document {

	public DocumentNode getRoot();

	/**
	 * Returns the node with this ID, or null.
	 */
	public DocumentNode getObjectID(long id);

	public Object getValue(String key);

	/**
	 * @return true if the value changed
	 */
	public boolean setValue(String key, Object value);

	public Object getTransientValue(String key);

	public boolean setTransientValue(String key, Object value);
}
