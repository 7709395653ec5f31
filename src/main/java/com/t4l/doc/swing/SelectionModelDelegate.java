/*
 * Hands each selection query and change to one current SelectionModel, and re-announces that
 * model's events under its own identity. Each adopted model gets the two relay listeners, which
 * pass an event on only when its source is the current model. Listeners registered here therefore
 * follow whichever document is current. With no current model, queries answer empty: size zero,
 * empty arrays, a null lead and false, and changes are dropped.
 */
package com.t4l.doc.swing;

import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The selection model of a frame: it hands every call on to the selection model of the selected
 * document, and its listeners hear the changes of whichever model that is.
 */
public class SelectionModelDelegate extends SelectionModel {
	ApplicationFrame frame;
	/**
	 * Null until addSelectionModel is first called.
	 */
	SelectionModel current;
	/**
	 * After each addSelectionModel call this holds only the current model, because the previous
	 * one is removed when a different model is adopted.
	 */
	Vector models = new Vector();
	Vector listeners = new Vector();
	Vector preListeners = new Vector();

	ChangeListener changeRelay = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() == current) {
				fireListeners(listeners);
			}
		}
	};

	ChangeListener preChangeRelay = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (e.getSource() == current) {
				fireListeners(preListeners);
			}
		}
	};

	public SelectionModelDelegate(ApplicationFrame frame) {
		this.frame = frame;
	}

	/**
	 * Makes the model the one that calls are handed on to.
	 */
	public void addSelectionModel(SelectionModel model) {
		// Detaching the old model's relays first stops its later events from reaching this
		// delegate. Passing the current model again changes nothing, since the contains check
		// keeps the relays from being added twice.
		if (null != current && current != model) {
			models.remove(current);
			current.removeChangeListener(changeRelay);
			current.removePreChangeListener(preChangeRelay);
		}
		if (!models.contains(model)) {
			models.add(model);
			model.addChangeListener(changeRelay);
			model.addPreChangeListener(preChangeRelay);
		}
		current = model;
	}

	public void fireListeners() {
		fireListeners(listeners);
	}

	private void fireListeners(Vector v) {
		// A fresh event with this delegate as source is sent, not the underlying model's event, so
		// listeners see the same source whichever document is current.
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < v.size(); i++) {
			((ChangeListener)v.get(i)).stateChanged(e);
		}
	}

	public void addChangeListener(ChangeListener l) {
		// A listener added twice is stored once, so it is called once per change.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	public void addPreChangeListener(ChangeListener l) {
		if (!preListeners.contains(l)) {
			preListeners.add(l);
		}
	}

	public void removePreChangeListener(ChangeListener l) {
		preListeners.remove(l);
	}

	public boolean setSelection(DocumentNode[] selection) {
		// Returns false when there is no current model.
		return null != current && current.setSelection(selection);
	}

	public int getSelectionSize() {
		return null == current ? 0 : current.getSelectionSize();
	}

	public DocumentNode[] getSelection() {
		return null == current ? new DocumentNode[0] : current.getSelection();
	}

	public DocumentNode getLeadingSelection() {
		return null == current ? null : current.getLeadingSelection();
	}

	public boolean contains(DocumentNode[] all) {
		return null != current && current.contains(all);
	}

	public boolean setLeadingSelection(DocumentNode leadingObject) {
		return null != current && current.setLeadingSelection(leadingObject);
	}

	public DocumentNode[] getLeafObjects() {
		return null == current ? new DocumentNode[0] : current.getLeafObjects();
	}

	public void addObjects(DocumentNode[] nodesToAdd) {
		if (null != current) {
			current.addObjects(nodesToAdd);
		}
	}

	public void removeObjects(DocumentNode[] nodesToRemove) {
		if (null != current) {
			current.removeObjects(nodesToRemove);
		}
	}
}
