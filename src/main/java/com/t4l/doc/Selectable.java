package com.t4l.doc;

/**
 * An object that is told when a selection model selects or deselects it.
 */
public interface Selectable {
	public void setSelected(boolean selected);
}
