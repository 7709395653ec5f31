/*
 * Alt-tag editor for this application; its constructor and acceptsObject pass straight through to
 * AltTagEditor unchanged.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AltTagEditor;
import com.t4l.tree.DocumentNode;

public class WBAltTagEditor extends AltTagEditor
{
	public WBAltTagEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		return super.acceptsObject(obj);
	}
}
