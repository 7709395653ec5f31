/*
 * Offers a menu item that builds a SetTransformAction from the current selection and performs it
 * through the document editor's action manager. The document manager's listener calls
 * updateComponents whenever a SetTransformAction is performed, so the item's enabled state follows
 * transform changes. Acceptance is judged on the leading selection, which must be a visual member.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Offers a menu item that removes rotation and skewing from the selected visual members.
 */
public class MemberTransformEditor extends Editor {

	public MemberTransformEditor(ApplicationFrame app) {
		super(app);
		menuItem = new JMenuItem(Strings.Get("MemberTransformEditor.RemoveRotationSkewing"));
		// Field initializers run after super(app) returns, so actionListener is already set by
		// this line.
		menuItem.addActionListener(actionListener);
		getDocumentManager().addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ev) {
				if (ev.getSource() instanceof com.t4l.visual.action.SetTransformAction) {
					updateComponents();
				}
			}
		});
	}

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode[] selection = selectionModel.getSelection();
			try {
				SetTransformAction action = new SetTransformAction(docEditor, selection);
				docEditor.getActionManager().perform(action);
			} catch (LockedException e) {
				// A locked document leaves the selection unchanged and nothing is reported.
				return;
			}
		}
	};

	JMenuItem menuItem;

	public void updateObjectMenu(JMenu objectMenu) {}

	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}

	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof com.t4l.visual.VisualMember) return true;
		else return false;
	}

	public void updateComponents() {
		// Enabled if any selected visual member lacks rectangular bounds: one rotated member among
		// three plain ones enables it, while an empty selection leaves it disabled.
		boolean enable = false;
		Object[] obj = selectionModel.getSelection();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof com.t4l.visual.VisualMember) {
				VisualMember m = (VisualMember) obj[i];
				if (!m.hasRectangularBounds()) enable = true;
			}
		}
		menuItem.setEnabled(enable);
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[0] };
	}
}
