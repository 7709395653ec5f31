/*
 * Lets an object report, as a boolean, whether it is a line.
 */
package com.t4l.awt;

public interface IsLine {
	public boolean isLine();
}
