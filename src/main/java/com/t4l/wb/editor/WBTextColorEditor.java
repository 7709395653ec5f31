/*
 * Text color editor that treats the fill as the text color of the selected text boxes. accepts
 * walks the node tree, getFillableSelection gathers the text boxes to recolor, and the label text
 * comes from the localized strings.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.editor.gui.BasicTextBoxEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.util.Locale;
import java.util.Vector;

public class WBTextColorEditor extends BasicFillableEditor {
	public WBTextColorEditor(ApplicationFrame f) {
		super(f, false);
	}

	public LocalizedLabel getFillLabel() {
		return label;
	}
	public ColorWell[] getColorWell() {
		return super.getColorWell();
	}

	public boolean acceptsObject(DocumentNode obj) {
		return accepts(obj);
	}
	/**
	 * Groups pass only if every child passes, so an empty group is accepted. Bubbles are judged by
	 * their child at index 1 and scroll panes by child 0, and plain text boxes are refused when
	 * their parent group is a button.
	 */
	static public boolean accepts(DocumentNode obj){
		if (obj instanceof VisualGroup) {
			for (int i = 0; i < obj.getChildCount(); i++) {
				if (!accepts(obj.getChildAt(i)))
					return false;
			}
			return true;
		}

		if (obj instanceof VisualBubble)
			obj = obj.getChildAt(1);
		if (obj instanceof VisualScrollPane)
			obj = obj.getChildAt(0);

		if (obj instanceof VisualHTMLTextBox) return true;
		if (obj instanceof VisualTextBox) {
			VisualGroup group = ((VisualTextBox) obj)
					.getParentGroup((VisualTextBox) obj);
			if (group != null) {
				if (group.isButton())
					return false;
			}
			return true;
		}
		return false;
	}

	public boolean shouldShow() {
		return acceptsLeafNodesInSelection(true);
	}

	public DocumentNode[] getFillableSelection() {
		DocumentNode[] nodes = getSelectionModel().getSelection();
		Vector v = new Vector();
		BasicTextBoxEditor.getTextBoxes(nodes, v);
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	public String getFillLabelText() {
		// Resets the shared string table to the JVM's default locale before the lookup.
		Strings.getDefaultStrings().setLocale(Locale.getDefault());
		String label=Strings.Get("textColorLabel"); //$NON-NLS-0$ //$NON-NLS-1$
		return label;
	}

	public boolean isFillRequired() {
		return true;
	}
}
