package com.t4l.visual.swing;

import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of document nodes whose selection is the document's selection, both ways. While the
 * mouse is down the document selection waits for the release, so that dragging over the list
 * does not select every row it crosses in the document. A double click renames a row.
 */
public class VisualList extends JList {

	private static final long serialVersionUID = 1L;

	protected final SelectionModel selectionModel;
	private boolean mouseDown;
	private int adjusting;

	public VisualList(ListModel model, SelectionModel selectionModel) {
		super(model);
		this.selectionModel = selectionModel;
		addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (adjusting == 0 && !e.getValueIsAdjusting() && !mouseDown) toDocument();
			}
		});
		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting == 0) setSelection(VisualList.this.selectionModel.getSelection());
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				mouseDown = true;
			}

			public void mouseReleased(MouseEvent e) {
				mouseDown = false;
				toDocument();
			}

			public void mouseClicked(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				if (e.getClickCount() == 2 && index != -1) {
					DocumentNode n = (DocumentNode) getModel().getElementAt(index);
					String s = JOptionPane.showInputDialog(VisualList.this, null, n.getName());
					if (s != null) setName(s, index);
				}
			}
		});
	}

	public boolean isMouseDown() {
		return mouseDown;
	}

	/** Whether the document selection waits for the mouse to be released. */
	public boolean isSuspendingModelChangesUntilMouseReleased() {
		return mouseDown;
	}

	/** Renames the node of the row. */
	public void setName(String newName, int index) {
		((DocumentNode) getModel().getElementAt(index)).setName(newName);
		repaint();
	}

	/** Selects the rows of the objects that are in the list; null selects nothing. */
	public void setSelection(Object[] objects) {
		adjusting++;
		try {
			clearSelection();
			for (int i = 0; objects != null && i < objects.length; i++) {
				for (int k = 0; k < getModel().getSize(); k++) {
					if (getModel().getElementAt(k) == objects[i]) addSelectionInterval(k, k);
				}
			}
		} finally {
			adjusting--;
		}
	}

	private void toDocument() {
		Object[] v = getSelectedValues();
		Vector nodes = new Vector();
		for (int i = 0; i < v.length; i++) {
			if (v[i] instanceof DocumentNode) nodes.add(v[i]);
		}
		adjusting++;
		try {
			selectionModel.setSelection((DocumentNode[]) nodes.toArray(new DocumentNode[nodes.size()]));
		} finally {
			adjusting--;
		}
	}
}
