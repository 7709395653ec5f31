package com.t4l.swing;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.ListModel;
import javax.swing.plaf.UIResource;

/**
 * A list whose selected element can be dragged out of it, as the Transferable that
 * getTransferable() makes. Drags start only while drag is enabled.
 */
public class DragList extends FixedJList implements DragGestureListener, DragSourceListener {
	protected DragSource dragSource = DragSource.getDefaultDragSource();

	public DragList(ListModel model) {
		super(model);
		setDragEnabled(true);
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}

	/**
	 * The look and feel's transfer handler is taken away, so that the list's own drag support
	 * starts no second drag beside this list's.
	 */
	public void updateUI() {
		super.updateUI();
		if (getTransferHandler() instanceof UIResource)
			setTransferHandler(null);
	}

	/**
	 * @return what a drag of the current selection carries, or null for no drag.
	 */
	protected Transferable getTransferable() {
		return null;
	}

	public void dragGestureRecognized(DragGestureEvent e) {
		if (!getDragEnabled())
			return;
		Transferable t = getTransferable();
		if (t == null)
			return;
		try {
			dragSource.startDrag(e, null, t, this);
		} catch (InvalidDnDOperationException x) {
			System.err.println(x.getLocalizedMessage());
		}
	}

	public void dragDropEnd(DragSourceDropEvent e) {
		repaint();
	}

	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}
}
