package com.obberex.inspector;

import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Lays out the rows of an inspector: a row is an identifier (usually a label), a control and an
 * optional trailing component, or one component across the whole row.
 */
public interface InspectorLayout {

	/** Adds a row of one component spanning every column.
	 * @param alignment SwingConstants.LEFT, CENTER or RIGHT.
	 * @param stretch whether the component fills the width of the row.
	 */
	public void addRow(JComponent component, int alignment, boolean stretch);

	/** Adds a row: the identifier in the first column, the control in the second.
	 * @param stretch whether the control fills the width of its column.
	 */
	public void addRow(JComponent identifier, JComponent control, boolean stretch);

	/** Adds a row with a trailing component after the control. */
	public void addRow(JComponent identifier, JComponent control, boolean stretch, JComponent trailer);

	/** Adds a horizontal separator across the whole row and returns it. */
	public JSeparator addSeparator();

	/** Adds an empty vertical gap. */
	public void addGap();

	/** Removes every row. */
	public void clear();
}
