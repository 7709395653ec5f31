/*
 * Plain stand-in for the image editor of the ImageBlender program, which is not part of this code
 * base. Its canvas transforms are not available here.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

public class PxMainImageEditor {
	/**
	 * @throws UnsupportedOperationException always: the editor that turns canvases belongs to
	 * ImageBlender.
	 */
	public static void transformCanvas(int type, VisualCanvas canvas, MDIApplicationFrame host,
			DocumentEditor editor, boolean undoable, DocumentNode[] selection) {
		throw new UnsupportedOperationException("Turning a canvas needs the ImageBlender image editor.");
	}
}
