/*
 * Gets and sets an object's selection state, typed only as Object.
 */
package com.t4l.awt;

public interface HasSelectionState {
	public Object getSelectionState();
	public void setSelectionState(Object obj);
}
