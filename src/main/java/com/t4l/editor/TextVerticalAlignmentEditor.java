/*
 * Sets and reads vertical alignment for the text boxes behind the selection. Each selected item
 * maps to a text box: directly, through a scroll pane, or as the last text box inside a button
 * group. Duplicates are dropped, and the alignment is applied through one
 * TextVerticalAlignmentAction. The constructor's listener refreshes the controls whenever such an
 * action is performed.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.TextVerticalAlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class TextVerticalAlignmentEditor extends Editor {
	public TextVerticalAlignmentEditor(ApplicationFrame f) {
		super(f);
		
		// Only alignment actions trigger a refresh; other document actions are ignored.
		getDocumentManager().addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() instanceof TextVerticalAlignmentAction) {
						updateComponents();
					}
				}
			});
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}
	
	public boolean acceptsObject(DocumentNode obj) {
		obj = getTextBox(obj);
		if (obj instanceof VisualTextBox) return true;
		else return false;
	}
	
	/**
	 * Button groups are scanned from the last child back to the first. Non-button groups, and
	 * buttons without a text box, end up returning null.
	 */
	protected VisualTextBox getTextBox(Object obj) {
		if (obj instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup)obj;
			if (vg.isButton()) {
				for (int i = vg.getChildCount() - 1; i >= 0; i--) {
					VisualMember m = (VisualMember)vg.getChildAt(i);
					if (m instanceof VisualScrollPane) {
						m = (VisualMember)m.getChildAt(0);
					}
					if (m instanceof VisualTextBox) {
						return (VisualTextBox) m;
					}
				}
			}
		} 
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		if (obj instanceof VisualTextBox) {
			return (VisualTextBox)obj;
		} else{
			return null;
		}	
	}
	
	public VisualTextBox[] getTextBoxes() {
		// Each selected item is replaced by its text box in place. An entry identical to an
		// earlier one is nulled, so selecting a button and its own text box yields one box. The
		// non-null entries are then counted and copied out in order.
		Object[] obj = getSelectionModel().getSelection();
		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			obj[i] = getTextBox(obj[i]);
			// eliminate doubles
			for (int j = 0; j < i; j++) {
				if (obj[i] == obj[j]) {
					obj[i] = null;
				}
			}
			if (obj[i] != null) ctr++;
		}
		VisualTextBox[] tb = new VisualTextBox[ctr];
		ctr = 0; 
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] != null) tb[ctr++] = (VisualTextBox)obj[i];
		}
		return tb;
	}
	
	public void setVerticalTextAlignment(int c) {
		VisualTextBox[] tb = getTextBoxes();
		if (tb.length == 0) return; // no text boxes selected
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null) return;
		try {		
			TextVerticalAlignmentAction action = 
				new TextVerticalAlignmentAction(docEditor, tb, c);
			// The selection stays the same after the change.
			action.setSelectionAfterAction(
				action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The leading selection is tried first, then the first text box of the whole selection. When
	 * there is neither, a fixed 1 is returned.
	 */
	public int getVerticalTextAlignment() {
		Object obj = getSelectionModel().getLeadingSelection();
		obj = getTextBox(obj);
		if (obj == null) {
			Object[] t = getTextBoxes();
			if (t.length > 0) obj = t[0];
		}			
		if (obj == null) return 1;
		return ((VisualTextBox)obj).getVerticalAlignment();
	}
}
