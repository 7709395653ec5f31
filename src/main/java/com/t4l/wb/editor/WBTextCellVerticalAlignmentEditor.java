/*
 * Vertical alignment editor limited to text boxes that sit in table cells, either directly or
 * through a scroll pane.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextVerticalAlignmentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;

public class WBTextCellVerticalAlignmentEditor extends BasicTextVerticalAlignmentEditor {
	public WBTextCellVerticalAlignmentEditor(ApplicationFrame f) {
		super(f,false);
	}

	public boolean acceptsObject(DocumentNode node){
		if(node instanceof VisualScrollPane)
			node = ((VisualScrollPane)node).getChildAt(0);
			
		if(!(node instanceof VisualTextBox))
			return false;
		
		final VisualTextBox vtb = (VisualTextBox) node;
		// Skips one scroll pane level, so a box inside a pane inside a table still counts as a
		// cell.
		DocumentNode parent = (vtb.getParent() instanceof VisualScrollPane) ? vtb.getParent().getParent() : vtb.getParent();
		return parent instanceof VisualTable;
	}
	
	/**
	 * Leaf nodes in the selection are checked with the flag set to false.
	 */
	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(false);
	}
}
