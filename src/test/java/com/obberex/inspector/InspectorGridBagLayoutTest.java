/*
 * Checks InspectorGridBagLayout, which lays rows into a panel's GridBagLayout: a label, a control
 * and an extra component fill columns 0, 1 and 2, separators and wide rows take rows of their own,
 * clear empties the panel and restarts at row 0, and addGap places components that take spare
 * height.
 */
package com.obberex.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.junit.Test;

public class InspectorGridBagLayoutTest {

	@Test
	public void rowsStackInColumnsAndClearEmptiesThePanel() {
		JPanel panel = new JPanel();
		InspectorLayout layout = new InspectorGridBagLayout(panel, false);
		JLabel label = new JLabel("Size");
		JTextField field = new JTextField();
		JButton edit = new JButton("Edit");
		JLabel wide = new JLabel("note");
		layout.addRow(label, field, true, edit);
		JSeparator separator = layout.addSeparator();
		// A single component aligned RIGHT spans the remaining columns, anchored east and not
		// stretched.
		layout.addRow(wide, SwingConstants.RIGHT, false);

		GridBagLayout gbl = (GridBagLayout) panel.getLayout();
		assertEquals(0, gbl.getConstraints(label).gridx);
		assertEquals(GridBagConstraints.EAST, gbl.getConstraints(label).anchor);
		assertEquals(1, gbl.getConstraints(field).gridx);
		assertEquals(GridBagConstraints.HORIZONTAL, gbl.getConstraints(field).fill);
		assertEquals(2, gbl.getConstraints(edit).gridx);
		assertSame(panel, separator.getParent());
		// Rows count down from 0: the first row, then the separator at 1, then the wide row at 2.
		assertEquals(1, gbl.getConstraints(separator).gridy);
		assertEquals(2, gbl.getConstraints(wide).gridy);
		assertEquals(GridBagConstraints.REMAINDER, gbl.getConstraints(wide).gridwidth);
		assertEquals(GridBagConstraints.EAST, gbl.getConstraints(wide).anchor);
		assertEquals(GridBagConstraints.NONE, gbl.getConstraints(wide).fill);

		layout.clear();
		assertEquals(0, panel.getComponentCount());
		layout.addRow(wide, SwingConstants.LEFT, true);
		// After clear the row count starts over, so the re-added component sits at row 0.
		assertEquals(0, gbl.getConstraints(wide).gridy);
	}

	@Test
	public void extraHeightGoesBelowTheRowsOrToTheGaps() {
		JPanel top = new JPanel();
		// Built with the one-argument constructor, the spare height goes to a filler after the gap
		// rather than to the gap.
		InspectorGridBagLayout topLayout = new InspectorGridBagLayout(top);
		topLayout.addRow(new JLabel("a"), new JTextField(), false);
		topLayout.addGap();
		GridBagLayout gbl = (GridBagLayout) top.getLayout();
		// the gap, then the filler that takes the height
		assertEquals(0, gbl.getConstraints(top.getComponent(top.getComponentCount() - 2)).weighty, 0);
		assertEquals(1, gbl.getConstraints(top.getComponent(top.getComponentCount() - 1)).weighty, 0);

		JPanel spread = new JPanel();
		InspectorGridBagLayout spreadLayout = new InspectorGridBagLayout(spread, false);
		spreadLayout.addGap();
		// Built with false, addGap adds just one component, which takes the spare height itself;
		// it is transparent and still has a nonzero preferred height.
		assertEquals(1, spread.getComponentCount());
		assertEquals(1, ((GridBagLayout) spread.getLayout()).getConstraints(spread.getComponent(0)).weighty, 0);
		assertFalse(spread.getComponent(0).isOpaque());
		assertTrue(spread.getComponent(0).getPreferredSize().height > 0);
	}
}
