/*
 * Objects whose fill is a Paint that can be read and replaced.
 */
package com.t4l.awt;

import java.awt.Paint;

public interface Fillable {
	public Paint getFill();
	public void setFill(Paint p);
}
