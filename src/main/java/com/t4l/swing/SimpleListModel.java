/*
 * Presents a wrapped ListModel's elements without copying them. The listener on the wrapped model
 * turns each of its events into one of this model's events, with indices mapped by map(), and
 * getElementAt uses the same mapping, so views stay in step with the source.
 */
package com.t4l.swing;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Shows another list model, either in its own order or inverted (last element first). Changes of
 * the underlying model are passed on.
 */
public class SimpleListModel extends AbstractListModel {
	ListModel model;
	boolean inverted;

	ListDataListener listener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			int[] i = map(e.getIndex0(), e.getIndex1());
			fireIntervalAdded(SimpleListModel.this, i[0], i[1]);
		}

		public void intervalRemoved(ListDataEvent e) {
			// Removed elements are counted from the size they left behind.
			int size = model.getSize() + Math.abs(e.getIndex1() - e.getIndex0()) + 1;
			int[] i = map(e.getIndex0(), e.getIndex1(), size);
			fireIntervalRemoved(SimpleListModel.this, i[0], i[1]);
		}

		public void contentsChanged(ListDataEvent e) {
			// A negative index0 is passed on as -1, -1 instead of being mapped.
			if (e.getIndex0() < 0) {
				fireContentsChanged(SimpleListModel.this, -1, -1);
				return;
			}
			int[] i = map(e.getIndex0(), e.getIndex1());
			fireContentsChanged(SimpleListModel.this, i[0], i[1]);
		}
	};

	public SimpleListModel(ListModel model, boolean inverted) {
		this.inverted = inverted;
		setModel(model);
	}

	private int[] map(int i0, int i1) {
		return map(i0, i1, model.getSize());
	}

	private int[] map(int i0, int i1, int size) {
		if (!inverted)
			return new int[] { i0, i1 };
		// Inverting swaps the ends so the first index stays the smaller: with size 5, the range 1
		// to 2 maps to 2 to 3.
		return new int[] { size - 1 - i1, size - 1 - i0 };
	}

	public void setModel(ListModel m) {
		if (model != null)
			model.removeListDataListener(listener);
		int oldSize = model == null ? 0 : model.getSize();
		model = m;
		model.addListDataListener(listener);
		if (oldSize > 0)
			fireIntervalRemoved(this, 0, oldSize - 1);
		if (model.getSize() > 0)
			fireIntervalAdded(this, 0, model.getSize() - 1);
	}

	public void setInverted(boolean b) {
		if (inverted == b)
			return;
		inverted = b;
		if (model.getSize() > 0)
			fireContentsChanged(this, 0, model.getSize() - 1);
	}

	public boolean isInverted() {
		return inverted;
	}

	public int getSize() {
		return model.getSize();
	}

	public Object getElementAt(int index) {
		if (inverted)
			index = model.getSize() - 1 - index;
		return model.getElementAt(index);
	}
}
