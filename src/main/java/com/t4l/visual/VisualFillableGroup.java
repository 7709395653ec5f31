package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.util.Hashtable;

/**
 * A group whose members can all be filled: its fill is that of its top member, and a new fill is
 * given to every member.
 */
class VisualFillableGroup extends VisualGroup implements Fillable {

	private static final long serialVersionUID = 1L;

	protected VisualFillableGroup(Object[] children, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) {
		super(children, docReader, groupProperties, resources);
	}

	protected VisualFillableGroup(Object[] children, XMLTag tag, Hashtable resources) {
		super(children, tag, resources);
	}

	protected VisualFillableGroup() {
	}

	protected VisualFillableGroup(VisualFillableGroup g) {
		super(g);
	}

	public DocumentNode cloneNode() {
		return new VisualFillableGroup(this);
	}

	public Paint getFill() {
		return ((Fillable) getChildAt(getChildCount() - 1)).getFill();
	}

	public void setFill(Paint paint) {
		for (int i = 0; i < getChildCount(); i++) {
			((Fillable) getChildAt(i)).setFill(paint);
		}
		setDirty(true);
	}
}
