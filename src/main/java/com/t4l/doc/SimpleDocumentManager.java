package com.t4l.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;

/**
 * A plain MutableDocumentManager: a list of editors, one of them selected.
 */
public class SimpleDocumentManager implements MutableDocumentManager {
	JFrame rootFrame;
	DefaultListModel list = new DefaultListModel();
	DocumentEditor selected;
	Vector actionListeners = new Vector();
	Vector changeListeners = new Vector();
	Hashtable values = new Hashtable();

	/**
	 * Passes the events of every editor's ActionManager on to this manager's listeners.
	 */
	ActionListener actionForwarder = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			DocumentEditor editor = src instanceof com.t4l.action.Action ? ((com.t4l.action.Action)src).getDocumentEditor() : null;
			if (null != editor && !list.contains(editor)) {
				return;
			}
			for (int i = 0; i < actionListeners.size(); i++) {
				((ActionListener)actionListeners.get(i)).actionPerformed(e);
			}
		}
	};

	public SimpleDocumentManager(JFrame rootFrame) {
		this.rootFrame = rootFrame;
	}

	public JFrame getRootFrame() {
		return rootFrame;
	}

	/**
	 * The editors, as a list model that fires when editors are added, removed or reordered.
	 */
	public DefaultListModel getList() {
		return list;
	}

	public int getDocumentEditorCount() {
		return list.size();
	}

	public DocumentEditor getDocumentEditor(int index) {
		return (DocumentEditor)list.get(index);
	}

	public boolean containsDocumentEditor(DocumentEditor editor) {
		return list.contains(editor);
	}

	public void addDocumentEditor(DocumentEditor editor) {
		if (list.contains(editor)) {
			return;
		}
		list.addElement(editor);
		// the editors read the manager's values (editors registered under a key) through their own get
		Enumeration keys = values.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			editor.set(key, values.get(key));
		}
		if (null != editor.getActionManager()) {
			editor.getActionManager().addActionListener(actionForwarder);
		}
		// the first document a window gets is the one it shows
		if (selected == null || !list.contains(selected)) {
			setSelectedDocumentEditor(editor);
		}
	}

	public void removeDocumentEditor(DocumentEditor editor) {
		removeDocumentEditor(editor, true);
	}

	/**
	 * @param release whether the editor is released once it is removed
	 */
	public void removeDocumentEditor(DocumentEditor editor, boolean release) {
		int index = list.indexOf(editor);
		if (index == -1) {
			return;
		}
		list.remove(index);
		// The last editor stays selected: its window keeps showing the document while it closes.
		if (selected == editor && list.size() > 0) {
			setSelectedDocumentEditor(getDocumentEditor(Math.min(index, list.size() - 1)));
		}
		if (release) {
			editor.release();
		}
	}

	public void removeAllDocumentEditors() {
		while (list.size() > 0) {
			removeDocumentEditor(getDocumentEditor(list.size() - 1));
		}
	}

	public void reorder(int[] fromIndices, int toIndex) {
		int[] sorted = fromIndices.clone();
		Arrays.sort(sorted);
		Vector moved = new Vector();
		for (int i = sorted.length - 1; i >= 0; i--) {
			moved.add(0, list.remove(sorted[i]));
			if (sorted[i] < toIndex) {
				toIndex--;
			}
		}
		toIndex = Math.max(0, Math.min(toIndex, list.size()));
		for (int i = 0; i < moved.size(); i++) {
			list.add(toIndex + i, moved.get(i));
		}
	}

	public DocumentEditor getSelectedDocumentEditor() {
		return selected;
	}

	public void setSelectedDocumentEditor(DocumentEditor editor) {
		if (selected == editor) {
			return;
		}
		selected = editor;
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < changeListeners.size(); i++) {
			((ChangeListener)changeListeners.get(i)).stateChanged(e);
		}
	}

	public void setSelectedDocumentEditor(int index) {
		setSelectedDocumentEditor(getDocumentEditor(index));
	}

	public void addActionListener(ActionListener l) {
		if (!actionListeners.contains(l)) {
			actionListeners.add(l);
		}
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) {
			changeListeners.add(l);
		}
	}

	public void addListDataListener(ListDataListener l) {
		list.addListDataListener(l);
	}

	public Object get(String key, Object defaultValue) {
		Object value = values.get(key);
		return null == value ? defaultValue : value;
	}

	public void set(String key, Object value) {
		if (null == value) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		for (int i = 0; i < list.size(); i++) {
			getDocumentEditor(i).set(key, value);
		}
	}
}
