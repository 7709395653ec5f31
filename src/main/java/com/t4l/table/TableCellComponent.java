package com.t4l.table;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A component that both renders and edits the cells of a table column. It keeps the cell
 * editor listeners; the table registers itself as one while a cell is edited.
 */
public abstract class TableCellComponent implements TableCellEditor, TableCellRenderer {
	Vector cellEditorListeners = new Vector();

	public void addCellEditorListener(CellEditorListener l) {
		if (!cellEditorListeners.contains(l)) {
			cellEditorListeners.add(l);
		}
	}

	public void removeCellEditorListener(CellEditorListener l) {
		cellEditorListeners.remove(l);
	}

	/**
	 * Tells the listeners that editing was cancelled or stopped, then repaints the table.
	 * @param cancelled true for a cancel, false for a stop
	 */
	protected void fireCellEditorListeners(boolean cancelled, JTable table) {
		ChangeEvent e = new ChangeEvent(this);
		Vector v = (Vector)cellEditorListeners.clone();
		for (int i = 0; i < v.size(); i++) {
			CellEditorListener l = (CellEditorListener)v.get(i);
			if (cancelled) {
				l.editingCanceled(e);
			} else {
				l.editingStopped(e);
			}
		}
		if (null != table) {
			table.repaint();
		}
	}
}
