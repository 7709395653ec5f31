/*
 * Wraps a fixed set of non-null editors so they act as one editor: the constructor drops null
 * entries, takes the application frame from the first non-null editor and merges their workspace
 * modes. Menu, locale and component updates are forwarded to each wrapped editor in order, and the
 * acceptance queries return true when at least one wrapped editor does. The component grid is
 * built lazily by concatenating each wrapped editor's rows and cached in myComponents.
 * showForObject shows or hides each wrapped editor's components according to that editor's own
 * shouldShow result.
 */
package com.t4l.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.NotNullPredicate;

/** Combines several editors into one, effectively.
 */
public class CompoundObjectEditor extends Editor {
	
	/**
	 * Wrapped editors in argument order with nulls removed; set once in the constructor.
	 */
	Editor[] list;
	/**
	 * Cached concatenation of the wrapped editors' component rows; null until first requested and
	 * never rebuilt afterwards, so rows an editor adds later are not picked up.
	 */
	protected JComponent[][] myComponents;
	
	/** Creates an editor from a series of editors. Null editors are ignored.
	 */
	public CompoundObjectEditor(final Editor[] array) {
		// The super call must come first, so the frame is found by a static helper that throws
		// NullPointerException when the array is empty or holds only nulls.
		super(getApplicationFrame(array));
	
		// For example {a, null, b} becomes {a, b}.
		Editor[] a = getNonNullEditors(array);
		this.list = new Editor[a.length];
		System.arraycopy(a, 0, this.list, 0, a.length);
		
		// now one more thing:
		// get the union of their workspace modes
		Vector v = new Vector();
		// The union keeps first-seen order without duplicates: modes {1, 2} and {2, 3} give {1, 2,
		// 3}.
		for(int i = 0; i < a.length; i++) {
			for(int j = 0; j < a[i].workspaceModes.length; j++) {
				Integer n = new Integer(a[i].workspaceModes[j]);
				if(!v.contains(n)) v.add(n);
			}
		}
		this.workspaceModes = new int[v.size()];
		for(int i = 0; i < v.size(); i++) {
			this.workspaceModes[i] = ((Integer) v.get(i)).intValue();
		}
	}

	private static ApplicationFrame getApplicationFrame(Editor[] array) {
		for(int i = 0; i < array.length; i++) {
			if(array[i] != null) return array[i].appFrame;
		}
		throw new NullPointerException("No non-null editors were present.");
	}
	
	public boolean shouldShow() {
		return super.shouldShow();
	}

	private static Editor[] getNonNullEditors(Editor[] e) {
		List list = new LinkedList(Arrays.asList(e));
		// CollectionUtils.filter removes elements in place, which is why the fixed-size
		// Arrays.asList view is first copied into a LinkedList.
		CollectionUtils.filter(list, NotNullPredicate.INSTANCE);
		return (Editor[]) list.toArray(new Editor[0]);
	}
	
	/**
	 * Rows are appended unchanged, so an editor with two rows followed by one with one row yields
	 * three rows; the row arrays themselves are shared, only the outer array is new.
	 */
	protected JComponent[][] getComponents(final Editor[] array) {
		Vector v = new Vector();
		for(int i = 0; i < array.length; i++) {
			JComponent[][] components = array[i].getComponents();
			for(int row = 0; row < components.length; row++) {
				v.add(components[row]);
			}
		}
		return (JComponent[][]) v.toArray(new JComponent[v.size()][]);
	}

	/** Constructor for two editors. */
	public CompoundObjectEditor(Editor e1, Editor e2) {
		this(new Editor[] { e1, e2 });
	}
	
	/** Constructor for three editors. */
	public CompoundObjectEditor(Editor e1, Editor e2, Editor e3) {
		this(new Editor[] { e1, e2, e3 });
	}
	
	/** Constructor for four editors. */
	public CompoundObjectEditor(Editor e1, Editor e2, Editor e3, Editor e4) {
		this(new Editor[] { e1, e2, e3, e4 });
	}
	
	/** Constructor for five editors. */
	public CompoundObjectEditor(Editor e1, Editor e2, Editor e3, Editor e4, Editor e5) {
		this(new Editor[] { e1, e2, e3, e4, e5 });
	}
	
	public void updateComponents() {
		// Builds the cache before the wrapped editors update, so the merged grid exists even if
		// getComponents was never called.
		if(this.myComponents == null) this.myComponents = this.getComponents(list);
		
		for(int i = 0; i < list.length; i++) {
			list[i].updateComponents();
		}
	}
	public JComponent[][] getComponents() {
		if(this.myComponents == null) this.myComponents = this.getComponents(list);
		return this.myComponents;
	}
	public Editor[] getEditors() {
		return list;
	}
	
	public void updateObjectMenu(JMenu objectMenu) {
		for(int i = 0; i < list.length; i++) {
			list[i].updateObjectMenu(objectMenu);
		}
	}
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		for(int i = 0; i < list.length; i++) {
			list[i].updateContextualMenu(menu, clickedObject, p);
		}
	}
	public void updateEditorLocale(Locale l) {
		for(int i = 0; i < list.length; i++) {
			list[i].updateEditorLocale(l);
		}
	}
	
	/**
	 * Uses each wrapped editor's shouldShow rather than its showForObject; returns true when any
	 * wrapped editor should show, after hiding the components of those that should not.
	 */
	public boolean showForObject() {
		boolean hit = false;
		boolean returnValue = false;
		for(int i = 0; i < list.length; i++) {
			JComponent[][] components = list[i].getComponents();
			if(list[i].shouldShow()) {
				hit = true;
				this.setVisible(components, true);
			} else {
				this.setVisible(components, false);
			}
		}
		return hit;
	}
	
	private void setVisible(JComponent[][] components, boolean visible) {
		for(int row = 0; row < components.length; row++) {
			for(int comp = 0; comp < components[row].length; comp++) {
				// Null cells are skipped, and setVisible is called only when the state actually
				// changes.
				if(components[row][comp] != null && components[row][comp].isVisible() != visible) {
					components[row][comp].setVisible(visible);
				}
			}
		}
	}
	
	public boolean acceptsSelection() {
		boolean returnVal = false;
		for(int i = 0; i < list.length; i++) {
			// All wrapped editors are queried with no early exit; one acceptance is enough for
			// true.
			if(list[i].acceptsSelection()) returnVal = true;
		}
		return returnVal;
	}
	
	public boolean addToInspector(InspectorLayout layout) {
		boolean returnValue = false;
		for(int i = 0; i < list.length; i++) {
			// Only editors that should show are added; the result is true if any of them reported
			// adding something.
			if(this.list[i].shouldShow()) {
				if(this.list[i].addToInspector(layout)) returnValue = true;
			}
		}
		return returnValue;
	}
	
	public boolean acceptsObject(DocumentNode obj) {
		boolean returnVal = false;
		for(int i = 0; i < list.length; i++) {
			if(list[i].acceptsObject(obj)) returnVal = true;
		}
		return returnVal;
	}
}
