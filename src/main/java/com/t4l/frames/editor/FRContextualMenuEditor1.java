package com.t4l.frames.editor;

import com.t4l.editor.EditMenuEditor;
import com.t4l.frames.FRActions;
import com.t4l.frames.FRWindow;

/**
 * Puts cut, copy and paste at the top of the contextual menu.
 */
public class FRContextualMenuEditor1 extends EditMenuEditor {

	public FRContextualMenuEditor1(FRWindow w) {
		this(w, w.getActions());
	}

	private FRContextualMenuEditor1(FRWindow w, FRActions a) {
		super(w, a.cut, a.copy, a.paste, null, null, null);
	}
}
