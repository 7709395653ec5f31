/*
 * Stroke editor for the borders of bubbles and of scroll panes outside tables. accepts decides
 * which nodes qualify, and getHasStrokes maps the selection's text boxes to the bubbles or scroll
 * panes that carry the stroke. After the base change, each stroke setter flags every selected
 * scroll pane with a "changed" value of true.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.editor.gui.BasicTextBoxEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;

import java.awt.Paint;
import java.util.Vector;

public class WBTextStrokeEditor extends BasicStrokeEditor {
	public WBTextStrokeEditor(ApplicationFrame f) {
		super(f);
		editButton.setVisible(false);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return accepts(obj);
	}
	
	
	/**
	 * Groups pass only if every child passes. Tables, buttons and clip art are refused and bubbles
	 * are accepted. A scroll pane is accepted only when it is not inside a table, and anything
	 * else is refused.
	 */
	public static boolean accepts(DocumentNode obj) {
		if (obj instanceof VisualGroup) {
			for (int i = 0; i < obj.getChildCount(); i++) {
				if (!accepts(obj.getChildAt(i)))
					return false;
			}
			return true;
		}

		if (obj instanceof VisualTable)
			return false;
		if ( VisualGroup.isButtonOrClipArt(obj))
			return false;
		
		if (obj instanceof VisualBubble)
			return true;
		  
		
		if(    (obj instanceof  VisualScrollPane)           //is scroll pane
		  && 	!obj.isDescendantOf(VisualTable.class) //that is not descendant of table
			)  return true;
		
		return false;
	}

	public void setStrokeActive(boolean active) {
		super.setStrokeActive(active);
		Vector v = BasicTextBoxEditor.getScrollPanes(getSelection());
		for (int i = 0; i < v.size(); i++) {
			((VisualScrollPane) v.get(i)).setValue("changed", Boolean.TRUE);
		}
	}

	public void setStrokePaint(Paint p, Object eventIgnored) {
		super.setStrokePaint(p,eventIgnored);
		Vector v = BasicTextBoxEditor.getScrollPanes(getSelection());
		for (int i = 0; i < v.size(); i++) {
			((VisualScrollPane) v.get(i)).setValue("changed", Boolean.TRUE);
		}
	}

	public void setStrokeWidth(float w, Object eventIgnored) {
		super.setStrokeWidth(w,eventIgnored);
		Vector v = BasicTextBoxEditor.getScrollPanes(getSelection());
		for (int i = 0; i < v.size(); i++) {
			((VisualScrollPane) v.get(i)).setValue("changed", Boolean.TRUE);
		}
	}

	public VisualMember[] getHasStrokes() {
		Vector v = new Vector();
		BasicTextBoxEditor.getTextBoxes(getSelection(), v);
		VisualTextBox[] boxes = (VisualTextBox[]) v
				.toArray(new VisualTextBox[v.size()]);
		v.clear();
		for (int x = 0; x < boxes.length; x++) {
			// When the box's grandparent is a bubble, the bubble is taken. Otherwise the parent is
			// taken only if it is a scroll pane, and other boxes add nothing.
			DocumentNode node = boxes[x].getParent();
			if (node.getParent() instanceof VisualBubble) {
				v.add(node.getParent());
			} else if (node instanceof VisualScrollPane) {
				v.add(node);
			}
		}
		return (VisualMember[]) v.toArray(new VisualMember[v
				.size()]);
	}

}
