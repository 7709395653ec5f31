package com.t4l.doc;

/**
 * An object that can take on the state of another object of its kind. Undo uses it to restore
 * a saved copy into the live object.
 */
public interface Assignable {
	public void assign(Object obj);
}
