/*
 * Plain stand-in for the window of the ImageBlender program, which is not part of this code base:
 * the calls the shared slide sorter makes on its host window.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.visual.VisualCanvas;

import java.io.File;

public abstract class PixieFrame extends MDIApplicationFrame {
	public PixieFrame(String title) {
		super(title);
	}

	/** Adds what was dropped on the sorter (not a file) as a picture. */
	public abstract void drop(Object data);

	public abstract void open(File file);

	public abstract void open(File[] files);

	/** Inserts a copy of the canvas at index; false when it could not be added. */
	public abstract boolean addDuplicateCanvas(VisualCanvas canvas, int index);
}
