package com.t4l.plaf;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders combo box items. An item that is a JLabel is shown with its icon and text; any other
 * item with its toString().
 */
public class ComboBoxRenderer extends JLabel implements ListCellRenderer {

	public ComboBoxRenderer() {
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		setFont(list.getFont());
		setEnabled(list.isEnabled());
		if (value instanceof JLabel) {
			JLabel label = (JLabel) value;
			setIcon(label.getIcon());
			setText(label.getText());
		} else {
			setIcon(null);
			setText(value == null ? " " : value.toString());
		}
		return this;
	}
}
