package com.t4l.doc;

import javax.swing.event.ListDataListener;

/**
 * A DocumentManager whose editors can be added, removed and reordered.
 */
public interface MutableDocumentManager extends DocumentManager {
	public void addDocumentEditor(DocumentEditor editor);

	public void removeDocumentEditor(DocumentEditor editor);

	public void removeAllDocumentEditors();

	/**
	 * Moves the editors at the given indices so that they stand together at toIndex.
	 */
	public void reorder(int[] fromIndices, int toIndex);

	/**
	 * The listener hears when editors are added, removed or reordered.
	 */
	public void addListDataListener(ListDataListener l);

}
