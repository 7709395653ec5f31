package com.t4l.frames.editor;

import com.t4l.editor.EditMenuEditor;
import com.t4l.frames.FRActions;
import com.t4l.frames.FRWindow;

/**
 * Puts duplicate, delete and select all in the contextual menu, after the arranging items.
 */
public class FRContextualMenuEditor2 extends EditMenuEditor {

	public FRContextualMenuEditor2(FRWindow w) {
		this(w, w.getActions());
	}

	private FRContextualMenuEditor2(FRWindow w, FRActions a) {
		super(w, null, null, null, a.duplicate, a.delete, a.selectAll);
	}
}
