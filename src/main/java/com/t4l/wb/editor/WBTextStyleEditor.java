/*
 * Text style editor whose targets are the text boxes found in the selection. It refuses text boxes
 * inside button groups and suppresses the object and contextual menu contributions of its base
 * class.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextBoxEditor;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class WBTextStyleEditor extends BasicTextStyleEditor {
	public WBTextStyleEditor(ApplicationFrame f) {
		super(f);
	}

	public com.t4l.text.HasText[] getHasTexts() {
		DocumentNode[] nodes = getSelectionModel().getSelection();
		Vector v = new Vector();
		// Collects text boxes through the same shared helper that the other text editors use.
		BasicTextBoxEditor.getTextBoxes(nodes, v);
		return (HasText[]) v.toArray(new HasText[v.size()]);
	}

	public boolean acceptsObject(DocumentNode obj) {
		// Groups pass only if every child passes. A scroll pane is replaced by its first child
		// before the button check, and that unwrapped node is what the base class then judges.
		if (obj instanceof VisualGroup) {
			for (int i = 0; i < obj.getChildCount(); i++) {
				if (!acceptsObject(obj.getChildAt(i)))
					return false;
			}
			return true;
		}
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane) obj).getChildAt(0);
		if (obj instanceof VisualTextBox) {
			VisualGroup group = ((VisualTextBox) obj)
					.getParentGroup((VisualTextBox) obj);
			if (group != null) {
				if (group.isButton())
					return false;
			}
		}
		return super.acceptsObject(obj);
	}

	public void updateObjectMenu(JMenu menu) {
		// overridden to prevent super's method from being called
	}
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D unitsFromSyncedEditor) {
		// overridden to prevent super's method from being called
	}
}
