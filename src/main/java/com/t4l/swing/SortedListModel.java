package com.t4l.swing;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted by a Comparator. Without a comparator, elements
 * stay in the order they were added.
 */
public class SortedListModel extends AbstractListModel {
	Vector elements = new Vector();
	Comparator comparator;

	/**
	 * Sorts the elements again by the given comparator.
	 */
	public void setComparator(Comparator c) {
		comparator = c;
		if (comparator != null && elements.size() > 1) {
			Collections.sort(elements, comparator);
			fireContentsChanged(this, 0, elements.size() - 1);
		}
	}

	/**
	 * Adds each of the given elements at its sorted position.
	 */
	public void addAll(Object[] obj) {
		if (obj.length == 0)
			return;
		for (int a = 0; a < obj.length; a++) {
			elements.add(obj[a]);
		}
		if (comparator != null)
			Collections.sort(elements, comparator);
		if (elements.size() > obj.length)
			fireContentsChanged(this, 0, elements.size() - 1 - obj.length);
		fireIntervalAdded(this, elements.size() - obj.length, elements.size() - 1);
	}

	public boolean removeElement(Object obj) {
		int i = elements.indexOf(obj);
		if (i < 0)
			return false;
		elements.remove(i);
		fireIntervalRemoved(this, i, i);
		return true;
	}

	public void removeAllElements() {
		int size = elements.size();
		if (size == 0)
			return;
		elements.clear();
		fireIntervalRemoved(this, 0, size - 1);
	}

	public int getSize() {
		return elements.size();
	}

	public Object getElementAt(int index) {
		return elements.get(index);
	}
}
