package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicDirectionEditor;
import com.t4l.tree.DocumentNode;

/**
 * DirectionEditor for the web blender app, based on BasicDirectionEditor.
 *
 */
public class WBDirectionEditor extends BasicDirectionEditor {

	private WBBasicFlipEditor wbFlipEditor;
	private WBRotatableEditor wbRotatableEditor;
	
	/**
	 * Construct a WBDirectionEditor from an ApplicationFrame.
	 * @param appFrame The appFrame.
	 */
	 public WBDirectionEditor(ApplicationFrame appFrame) {
		super(appFrame);
		// Both helpers are used here only for acceptance checks.
		wbFlipEditor = new WBBasicFlipEditor(appFrame);//Still using this for acceptsObject() checks
		verifyInstanceObj(wbFlipEditor, "the WBBasicFlipEditor");
		wbRotatableEditor = new WBRotatableEditor(appFrame);// Still used for acceptsObject() checks
		verifyInstanceObj(wbRotatableEditor, "the WBRotatableEditor");
	}
	
	/**
	 * Accept objects accepted by either the flip or the rotation editor.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		// An object is accepted if it can be either flipped or rotated.
		return wbFlipEditor.acceptsObject(obj)
		  ||   wbRotatableEditor.acceptsObject(obj);
	}
	
	/**
	 * Accept if at least one object accepted
	 */
	public boolean acceptsSelection() {
		// Delegates to each helper's own selection check, so the selection passes if either helper
		// would take it.
		return wbFlipEditor.acceptsSelection()
		  ||   wbRotatableEditor.acceptsSelection();
	}
	
}
