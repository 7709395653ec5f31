package com.t4l.swing;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A one-column table whose rows are the elements of a Vector.
 */
public class VectorTable extends JTable {
	Vector values;

	public VectorTable(final Vector values) {
		this.values = values;
		setModel(new AbstractTableModel() {
			public int getRowCount() {
				return values.size();
			}

			public int getColumnCount() {
				return 1;
			}

			public Object getValueAt(int row, int column) {
				return values.get(row);
			}
		});
	}

	/**
	 * @return the elements of the selected rows.
	 */
	public Object[] getSelectedValues() {
		int[] rows = getSelectedRows();
		Object[] obj = new Object[rows.length];
		for (int a = 0; a < rows.length; a++) {
			obj[a] = values.get(rows[a]);
		}
		return obj;
	}
}
