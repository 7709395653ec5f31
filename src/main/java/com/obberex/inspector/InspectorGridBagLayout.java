package com.obberex.inspector;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * An InspectorLayout on a GridBagLayout of three columns: identifiers are right-aligned in the
 * first column, controls sit in the second, and trailing components in the third.
 */
public class InspectorGridBagLayout implements InspectorLayout {

	JComponent panel;
	boolean topAligned;
	int row = 0;
	JPanel filler = new JPanel();
	GridBagConstraints c = new GridBagConstraints();

	/** Creates a layout whose rows stay at the top of the panel. */
	public InspectorGridBagLayout(JComponent panel) {
		this(panel, true);
	}

	/**
	 * @param panel the panel this layout fills. Its layout is replaced by a GridBagLayout.
	 * @param topAligned if true, extra height goes below the last row; if false, it is shared by
	 * the gaps (see addGap()).
	 */
	public InspectorGridBagLayout(JComponent panel, boolean topAligned) {
		this.panel = panel;
		this.topAligned = topAligned;
		filler.setOpaque(false);
		panel.setLayout(new GridBagLayout());
		updateFiller();
	}

	public void clear() {
		panel.removeAll();
		row = 0;
		updateFiller();
		panel.revalidate();
	}

	private void updateFiller() {
		panel.remove(filler);
		if(topAligned) {
			GridBagConstraints f = new GridBagConstraints();
			f.gridx = 0;
			f.gridy = row;
			f.gridwidth = GridBagConstraints.REMAINDER;
			f.weighty = 1;
			f.fill = GridBagConstraints.BOTH;
			panel.add(filler, f);
		}
	}

	private void reset() {
		c.gridy = row;
		c.gridwidth = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(3, 3, 3, 3);
	}

	public void addRow(JComponent component, int alignment, boolean stretch) {
		reset();
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		if(alignment == SwingConstants.LEFT) {
			c.anchor = GridBagConstraints.WEST;
		} else if(alignment == SwingConstants.RIGHT) {
			c.anchor = GridBagConstraints.EAST;
		} else {
			c.anchor = GridBagConstraints.CENTER;
		}
		if(stretch) c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(component, c);
		row++;
		updateFiller();
	}

	public void addRow(JComponent identifier, JComponent control, boolean stretch) {
		addRow(identifier, control, stretch, null);
	}

	public void addRow(JComponent identifier, JComponent control, boolean stretch, JComponent trailer) {
		reset();
		if(identifier != null) {
			c.gridx = 0;
			c.anchor = GridBagConstraints.EAST;
			panel.add(identifier, c);
		}
		if(control != null) {
			c.gridx = 1;
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			if(stretch) c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(control, c);
		}
		if(trailer != null) {
			reset();
			c.gridx = 2;
			c.anchor = GridBagConstraints.WEST;
			panel.add(trailer, c);
		}
		row++;
		updateFiller();
	}

	public JSeparator addSeparator() {
		JSeparator separator = new JSeparator();
		reset();
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		panel.add(separator, c);
		row++;
		updateFiller();
		return separator;
	}

	/**
	 * Adds an empty row 6 pixels high. When this layout is not top-aligned the gaps share the
	 * extra height of the panel.
	 */
	public void addGap() {
		JPanel gap = new JPanel();
		gap.setOpaque(false);
		gap.setPreferredSize(new java.awt.Dimension(1, 6));
		gap.setMinimumSize(gap.getPreferredSize());
		reset();
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		if(!topAligned) c.weighty = 1;
		panel.add(gap, c);
		row++;
		updateFiller();
	}
}
