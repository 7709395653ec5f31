package com.t4l.doc;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.lang.reflect.Array;
import java.util.Collection;

import javax.swing.event.ChangeListener;

/**
 * A SelectionModel is a class which manages the current selection
 * of a DocumentEditor instance. There is generally one SelectionModel for
 * each DocumentEditor instance.
 */
public abstract class SelectionModel {

	/**
	 * Adds a ChangeLister to this SelectionModel.
	 * 
	 * @param l The ChangeListener to add
	 */
	public abstract void addChangeListener(ChangeListener l);

	/**
	 * Removes a ChangeListener from this SelectionModel
	 * 
	 * @param l The ChangeListener to remove
	 */
	public abstract void removeChangeListener(ChangeListener l);

	/*
	 * ===== PreChangeListeners.=====
	 * This is sometimes necessary for listeners who must 
	 * be given currency over other ChangeListeners.
	 */

	public abstract void addPreChangeListener(ChangeListener l);

	public abstract void removePreChangeListener(ChangeListener l);

	/**
	 * Sets the current selected objects.  If the selection is changing
	 * from its current value in any way, then it is recommended that the 
	 * SelectionManager will fire registered ChangeListeners.
	 * 
	 * @param selection The DocumentNode[] to select in this class
	 * @returns true if the selection model was altered
	 */
	public abstract boolean setSelection(DocumentNode[] selection);

	/**
	 * Gives the size of the current selection without creating
	 * an array for the selection.
	 * 
	 * @return The size of the current selection
	 */
	public abstract int getSelectionSize();

	/**
	 * Gets the currently selected objects.
	 * 
	 * @returns The currently selected objects
	 */
	public abstract DocumentNode[] getSelection();

	/**
	 * Counts first so the result array has exact length: 5 selected nodes with 2 matching gives
	 * length 2. Its runtime type is clazz[], so the cast at the end succeeds only when clazz is
	 * DocumentNode or a subtype.
	 */
	public DocumentNode[] getSelection(Class clazz) {
		DocumentNode[] temp = getSelection();

		int ctr = 0;
		for (int index=0;index<temp.length;index=index+1)
			if (clazz.isInstance(temp[index])) ctr=ctr+1;

		Object[] array = (Object[])
		Array.newInstance(
				clazz,ctr);

		ctr = 0;
		for (int index=0;index<temp.length;index=index+1)
			if (clazz.isInstance(temp[index]))
				array[ctr++] = temp[index];

		//*** HAY BAD CAST
		return (DocumentNode[])array;
	}

	/** 
	 * gets the leading, most-selected object, or returns null if there isn't one
	 */
	public abstract DocumentNode getLeadingSelection();

	/**
	 * Tests to see if this SelectionModel contains a specific 
	 * set of DocumentNodes
	 *
	 *@param all The objects to test
	 *@return true if this SelectionModel contains all of 'all'
	 */
	public abstract boolean contains(DocumentNode[] all);

	/**
	 * Sets the 'leading' selection object.
	 * 
	 * @param leadingObject The object to set as the new leading selection
	 * @return true if object is a part of the selection
	 */
	public abstract boolean setLeadingSelection(DocumentNode leadingObject);

	public abstract DocumentNode[] getLeafObjects();

	/////////////////////////////////////////////////////////////////////
	// Convenience methods to manipulate the selection.
	/////////////////////////////////////////////////////////////////////

	/**
	 * Adds objects to the current selection.
	 * 
	 * @param nodesToAdd The objects to add to the selection
	 */
	public abstract void addObjects(DocumentNode[] nodesToAdd);

	/**
	 * Removes objects from the current selection.
	 * 
	 * @param nodesToRemove The objects to remove from the selection
	 */
	public abstract void removeObjects(DocumentNode[] nodesToRemove);

	/**
	 * Adds a new object to the current selection.
	 * 
	 *@param singleObject The object to add to the selection
	 */
	public final void addObject(DocumentNode singleObject) {
		// The single-object and Collection forms all wrap their argument into an array, so
		// subclasses implement only the array methods.
		addObjects(new DocumentNode[] { singleObject });
	}

	public final void addObjects(Collection nodesToAdd) {
		addObjects(DocumentNodeUtils.toDocumentNodeArray(nodesToAdd));
	}

	public final boolean contains(DocumentNode singleObject) {
		return contains(new DocumentNode[] { singleObject });
	}

	public final boolean contains(Collection nodes) {
		return contains(DocumentNodeUtils.toDocumentNodeArray(nodes));
	}

	/**
	 * Removes an object from the current selection.
	 * 
	 *@param singleObject The object to remove from the selection
	 */
	public final void removeObject(DocumentNode singleObject) {
		removeObjects(new DocumentNode[] { singleObject });
	}

	public final void removeObjects(Collection nodesToRemove) {
		removeObjects(DocumentNodeUtils.toDocumentNodeArray(nodesToRemove));
	}

	/**
	 * Replaces the whole selection with one node, unlike addObject.
	 */
	public final boolean setSingleSelection(DocumentNode singleSelectedObject) {
		return setSelection(
			new DocumentNode[] { singleSelectedObject });
	}

}
