/*
 * Keeps an ordered selection of document nodes, plus one leading node, and tells two listener
 * lists about each change. The mutators are setSelection, setLeadingSelection, addObjects and
 * removeObjects. Each one holds the lock on the selection vector, fires the pre-change listeners,
 * edits the vector, sets the selected flag on Selectable nodes and clears the leaf-object cache.
 * It then fires the change listeners. Listeners run through MiscAWT on the Swing event thread
 * unless invokeInEventThread is false. The membership loops in contains, setSelection and
 * addObjects compare nodes by reference.
 */
package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleSelectionModel extends SelectionModel {

	/**
	 * Listener lists are created on first registration, and a null list makes the matching fire
	 * method return at once. Adding the same listener twice keeps one entry.
	 */
	Vector changeListeners;
	Vector preChangeListeners;
	public SimpleSelectionModel() {
	}
	/**
	 * Besides holding the selected nodes in order, this vector is the monitor that every
	 * synchronized block here locks, including listener registration.
	 */
	Vector selection = new Vector();
	public void addChangeListener(ChangeListener listener) {
		synchronized (selection) {
			if (changeListeners == null)
				changeListeners = new Vector();
			if (!changeListeners.contains(listener))
				changeListeners.add(listener);
		}
	}
	public void addPreChangeListener(ChangeListener listener) {
		synchronized (selection) {
			if (preChangeListeners == null)
				preChangeListeners = new Vector();
			if (!preChangeListeners.contains(listener))
				preChangeListeners.add(listener);
		}
	}
	public int getSelectionSize() {
		return selection.size();
	}
	/**
	 * Returns true only if each given node is present by reference, so an empty array gives true.
	 */
	public boolean contains(DocumentNode[] nodes) {
		synchronized (selection) {
			for (int i = 0; i < nodes.length; i++) {
				boolean hit = false;
				for (int j = 0; j < selection.size(); j++) {
					Object k = selection.get(j);
					if (k == nodes[i])
						hit = true;
				}
				if (!hit)
					return false;
			}
		}
		return true;
	}

	public void removeChangeListener(ChangeListener listener) {
		synchronized (selection) {
			if (changeListeners == null)
				return;
			changeListeners.remove(listener);
		}
	}
	public void removePreChangeListener(ChangeListener listener) {
		synchronized (selection) {
			if (preChangeListeners == null)
				return;
			preChangeListeners.remove(listener);
		}
	}
	/**
	 * Each listener gets a fresh ChangeEvent. A listener that throws has its trace printed, and
	 * the listeners after it still run.
	 */
	Runnable firePreListenersRunnable = new Runnable() {
		public void run() {
			for (int i = 0; i < preChangeListeners.size(); i++) {
				try {
					((ChangeListener) preChangeListeners.get(i)).stateChanged(
						new ChangeEvent(SimpleSelectionModel.this));
				} catch (Throwable t2) {
					t2.printStackTrace();
				}
			}
		}
	};
	Runnable fireListenersRunnable = new Runnable() {
		public void run() {
			for (int i = 0; i < changeListeners.size(); i++) {
				try {
					((ChangeListener) changeListeners.get(i)).stateChanged(
						new ChangeEvent(SimpleSelectionModel.this));
				} catch (Throwable t2) {
					t2.printStackTrace();
				}
			}
		}
	};
	 	/**
	 	 * When false, listeners run directly on the calling thread while the selection lock is
	 	 * still held.
	 	 */
	 	protected boolean invokeInEventThread = true;
	protected void fireChangeListeners() {
		// With the selection debug mask on, each distinct canvas of a VisualComponent node is
		// printed once, other nodes are printed by class and value, and then the caller's stack is
		// dumped.
		if (Debugger.getMask(Debugger.SELECTION_MASK)) {
			DocumentNode[] node = getSelection();
			Vector canvases = new Vector();
			for (int i=0;i<node.length;i++) {
				if (node[i] instanceof VisualComponent) {
					VisualCanvas vc = ((VisualComponent)node[i]).getCanvas();
					if (!canvases.contains(vc)) {
						canvases.add(vc);
				TreePosition.println(vc, System.err);
					}
				} else {
					System.err.println(node[i].getClass().getName() + ": " + node[i]);
				}
			}
		
			Thread.dumpStack();	
		}

		synchronized (selection) {
			if (changeListeners == null)
				return; 
			if (invokeInEventThread) {
				MiscAWT.runInEventDispatchThread(true, false, fireListenersRunnable);
			} else {
				fireListenersRunnable.run();
			}
		}
	}

	protected void firePreChangeListeners() {
		synchronized (selection) {
			if (preChangeListeners == null)
				return; 
			if (invokeInEventThread) {
				MiscAWT.runInEventDispatchThread(
					true,
					false,
					firePreListenersRunnable);
			} else {
				firePreListenersRunnable.run();
			}
		}
	}

	
	transient DocumentNode leadingSelection = null;
	/** Returns the leading selection, or <b>null</b> if there is none.  */
	public DocumentNode getLeadingSelection() {
		synchronized (selection) {
			return leadingSelection;
		}
	}


	public static boolean debug = false;
	/**
	 * If the node is not selected, the whole selection is replaced by that one node and true is
	 * returned. For example, with the selection [a, b], asking for c gives the selection [c] with
	 * c as the lead.
	 */
	public boolean setLeadingSelection(DocumentNode node) {
		synchronized (selection) {
			if (!selection.contains(node)) {
				if (debug)
					System.err.println(
						"Asked to setLeadingSelection, but the object wasn't part of the selection, so I deferred to setSelection().  obj="
							+ node);
				this.setSelection(new DocumentNode[] { node });
				return true;
			}
			if (debug)
				System.err.println("setLeadingSelection( " + node + " )");
			// Listeners fire and the leaf cache is dropped only when the lead really changes, so
			// setting the current lead again returns false with no events.
			boolean change = (leadingSelection != node);
			if (change)
				firePreChangeListeners();
			leadingSelection = node;
			if (change) {
				LEAF_OBJECTS_CACHE = null;
				fireChangeListeners();
			}
			return change;
		}
	}

	/**
	 * Works in the caller's array: later repeats and nulls are left out of the count, and repeats
	 * are nulled in place before the survivors are packed. For example, [a, b, a] becomes [a, b,
	 * null] with a count of 2, and the result is [a, b]. A count of 0 returns the input array.
	 */
	private DocumentNode[] removeDuplicates(DocumentNode[] nodes) {
		//first count distinct objects
		int ctr = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null) {
				ctr++;
				for (int j = i + 1; j < nodes.length; j++) {
					if (nodes[i] == nodes[j])
						nodes[j] = null;
				}
			}
		}
		if (ctr == 0)
			return nodes;
		DocumentNode[] t = new DocumentNode[ctr];
		ctr = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] != null)
				t[ctr++] = nodes[i];
		}
		// The static listedTraces list makes each distinct call stack print only once across all
		// instances.
		if (com.t4l.debug.Debugger.isDebugging()) {
			String s = ErrorManager.getStackTrace();
			System.err.println(
				"An array was passed to the SimpleSelectionModel that contained duplicate items.");
			if (!listedTraces.contains(s)) {
				listedTraces.add(s);
				System.err.println(s);
			} else
				System.err.println("The stack trace has already been printed.");
		}
		return t;
	}
	/**
	 * Shared by all instances and only ever grows.
	 */
	static Vector listedTraces = new Vector();
	/**
	 * On the first repeated reference, the whole array is deduplicated and both loops end by
	 * pushing their indices to the new length.
	 */
	public boolean setSelection(DocumentNode[] nodes) {
		for (int i = 0; nodes != null && i < nodes.length; i++) {
			for (int j = i + 1; j < nodes.length; j++) {
				if (nodes[i] == nodes[j]) {
					nodes = removeDuplicates(nodes);
					j = nodes.length;
					i = nodes.length;
				}
			}
		}

		if (debug)
			System.err.println("setSelection( " + toString(nodes) + " )");
		// A null argument means an empty selection, which clears whatever is selected.
		if (nodes == null)
			nodes = new DocumentNode[0];
		// A null entry throws here, unless an earlier duplicate sent the array through
		// removeDuplicates, which drops nulls.
		for (int i = 0; i < nodes.length; i++)
			if (nodes[i] == null)
				throw new NullPointerException();
		synchronized (selection) {
			DocumentNode[] oldSelection = getSelection();
			boolean selectionChanged = false;

			// Counts old nodes that are also in the new array and nulls them in the copy, so only
			// the nodes being dropped stay non-null. For example, old [a, b] and new [b, c] give a
			// count of 1, so the selection changed and a is deselected.
			int ctr = 0;
			for (int i = 0; i < oldSelection.length; i++) {
				Object t2 = oldSelection[i];
				boolean hit = false;
				for (int j = 0; j < nodes.length; j++) {
					if (nodes[j] == t2)
						hit = true;
				}
				if (hit) {
					ctr++;
					oldSelection[i] = null;
				}
			}

			// Equal sizes with every old node found means the same set, so a reordering alone
			// counts as no change and returns false without events.
			if (ctr != nodes.length || oldSelection.length != nodes.length) {
				selectionChanged = true;
				// Dropped nodes are deselected before the pre-change listeners run.
				for (int i = 0; i < oldSelection.length; i++) {
					if (oldSelection[i] instanceof Selectable) {
						((Selectable) oldSelection[i]).setSelected(false);
					}
				}
			}

			if (selectionChanged) {
				firePreChangeListeners();
				LEAF_OBJECTS_CACHE = null;
				//set "selected"
				selection.clear();
				// The lead is kept if it is in the new set. Otherwise it becomes the last new
				// node, or null if the selection is now empty.
				boolean foundLead = false;
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i] == leadingSelection)
						foundLead = true;
					selection.add(nodes[i]);
					if (nodes[i] instanceof Selectable) {
						nodes[i].setSelected(true);
					}
				}
				if (!foundLead) {
					if (nodes.length > 0)
						leadingSelection = nodes[nodes.length - 1];
					else
						leadingSelection = null;
				}

				fireChangeListeners();
			}
			return selectionChanged;
		}
	}

	/**
	 * Returns a new array on each call, so callers can change it without touching the model.
	 */
	public DocumentNode[] getSelection() {
		synchronized (selection) {
			return (DocumentNode[]) selection.toArray(new DocumentNode[selection.size()]);
		}
	}
	/**
	 * Scratch list reused by addObjects and only touched under the selection lock.
	 */
	private Vector tempV = new Vector();
	/**
	 * Cleared by each mutator and rebuilt lazily by getLeafObjects.
	 */
	DocumentNode[] LEAF_OBJECTS_CACHE = null;
	/**
	 * Appends only nodes not already selected (by reference), and the last node appended becomes
	 * the lead. If nothing new is appended, no listeners fire and the lead stays as it was.
	 */
	public void addObjects(DocumentNode[] nodes) {
		if (debug)
			System.err.println("addObjects( " + toString(nodes) + " )");
		synchronized (selection) {
			LEAF_OBJECTS_CACHE = null;
			DocumentNode newLeading = null;
			tempV.clear();
			for (int i = 0; i < nodes.length; i++) {
				boolean hit = false;
				for (int j = 0; j < selection.size(); j++) {
					if (selection.get(j) == nodes[i])
						hit = true;
				}
				if (!hit)
					tempV.add(nodes[i]);
			}
			if (tempV.size() > 0)
				firePreChangeListeners();
			selection.addAll(tempV);
			for (int i = 0; i < tempV.size(); i++) {
				DocumentNode k = (DocumentNode) tempV.get(i);
				if (k instanceof Selectable)
					((Selectable) k).setSelected(true);
				newLeading = k;
			}
			if (newLeading != null)
				this.leadingSelection = newLeading;
			if (tempV.size() > 0)
				fireChangeListeners();
		}
	}
	/**
	 * Computes the leaf filter from a fresh snapshot and caches it, so later calls return the same
	 * array until a mutator clears it.
	 */
	public DocumentNode[] getLeafObjects() {
		if (LEAF_OBJECTS_CACHE != null)
			return LEAF_OBJECTS_CACHE;
		DocumentNode[] selection = getSelection();
		DocumentNode[] leafObjects = DocumentNodeUtils.filterLeafObjects(selection);
		LEAF_OBJECTS_CACHE = leafObjects;
		return LEAF_OBJECTS_CACHE;
	}
	/**
	 * Listeners fire only if at least one given node was selected. Every given Selectable node is
	 * still marked unselected, whether or not it was selected.
	 */
	public void removeObjects(DocumentNode[] nodes) {
		if (debug)
			System.err.println("removeObjects( " + toString(nodes) + " )");
		synchronized (selection) {
			LEAF_OBJECTS_CACHE = null;
			boolean fireListeners = false;
			boolean removedLeading = false;
			for (int i = 0; i < nodes.length; i++) {
				if (selection.contains(nodes[i])) {
					fireListeners = true;
					break;
				}
			}
			if (fireListeners)
				firePreChangeListeners();
			for (int i = 0; i < nodes.length; i++) {
				selection.remove(nodes[i]);
				if (leadingSelection != null && nodes[i] == leadingSelection)
					removedLeading = true;
				if (nodes[i] instanceof Selectable)
					((Selectable) nodes[i]).setSelected(false);
			}
			// If the lead was removed, it falls back to the last remaining node, or to null when
			// none remain.
			if (removedLeading) {
				int size = selection.size();
				if (size > 0)
					leadingSelection = (DocumentNode) selection.get(size - 1);
				else
					leadingSelection = null;
			}
			if (fireListeners) {
				fireChangeListeners();
			}
		}
	}


	/**
	 * Formats an array for debug output as "[ a, b ]", with "[ ]" for an empty array and "null"
	 * for null.
	 */
	private static String toString(Object[] items) {
	if (items == null) return "null";
	if (items.length == 0) return "[ ]";
	if (items.length == 1) return "[ " + items[0] + " ]";	 
	String s = "[ " + items[0];
	for (int i=1;i<items.length;i++) {
		s += ", " + items[i];
	}
	s += " ]";
	return s; 
	}
}
