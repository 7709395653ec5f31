/*
 * Wraps another renderer: the wrapped one builds each cell, then this one copies the combo box's
 * font and size-variant client property onto it, so list cells match the box.
 */
package com.t4l.doc.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Wraps a combo box's renderer so each cell uses the combo box's own (standardized) font.
 */
public class StandardizedComboBoxRenderer implements ListCellRenderer {
	JComboBox comboBox;
	ListCellRenderer renderer;

	public StandardizedComboBoxRenderer(JComboBox comboBox, ListCellRenderer renderer) {
		this.comboBox = comboBox;
		this.renderer = renderer;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// This runs after the wrapped renderer, so it replaces any font that renderer set.
		c.setFont(comboBox.getFont());
		// Only a JComponent carries client properties; any other component gets just the font.
		if (c instanceof JComponent) {
			((JComponent)c).putClientProperty("JComponent.sizeVariant", comboBox.getClientProperty("JComponent.sizeVariant"));
		}
		return c;
	}
}
