package com.t4l.doc;

import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * Holds the DocumentEditors open in one frame, and which of them is selected.
 */
public interface DocumentManager {
	public JFrame getRootFrame();

	public int getDocumentEditorCount();

	public DocumentEditor getDocumentEditor(int index);

	public boolean containsDocumentEditor(DocumentEditor editor);

	public DocumentEditor getSelectedDocumentEditor();

	public void setSelectedDocumentEditor(DocumentEditor editor);

	/**
	 * Selects the editor at the index.
	 */
	public void setSelectedDocumentEditor(int index);

	/**
	 * The listener hears every action performed, undone or redone in any of the editors; the
	 * event's source is the action.
	 */
	public void addActionListener(ActionListener l);

	/**
	 * The listener hears when the selected editor changes.
	 */
	public void addChangeListener(ChangeListener l);

	/**
	 * Returns a value stored for the whole manager, or the default.
	 */
	public Object get(String key, Object defaultValue);

	public void set(String key, Object value);
}
