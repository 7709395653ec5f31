/*
 * Supplies the child, parent and panel answers for entries that contain nothing, leaving the name,
 * object and label to subclasses. Only the weight is stored.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

import javax.swing.JPanel;

/**
 * A ResourceObject that holds no children.
 */
public abstract class AbstractSingleResourceObject implements ResourceObject {
	/**
	 * A weight of -1 means unweighted; the library comparator places such entries after all
	 * weighted ones.
	 */
	int weight = -1;

	/**
	 * An empty array, not null, lets callers loop without a check.
	 */
	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		return new ResourceObject[0];
	}

	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		return new ResourceObject[0];
	}

	public ResourceObject getParentObject() {
		return null;
	}

	public boolean isResourceContainer() {
		return false;
	}

	public int getChildCount() {
		return 0;
	}

	public Comparator getSortOrderForChildren() {
		return null;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public boolean isMissing() {
		return false;
	}

	public JPanel getPanel() {
		return null;
	}
}
