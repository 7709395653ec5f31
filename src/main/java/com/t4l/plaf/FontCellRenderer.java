package com.t4l.plaf;

import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders font names, each in its own font, at the size of the combo box's font.
 */
public class FontCellRenderer implements ListCellRenderer {

	JComboBox comboBox;
	JLabel label = new JLabel();
	/** Font names to the Fonts they are shown in. */
	Hashtable fonts = new Hashtable();

	public FontCellRenderer(JComboBox comboBox) {
		this.comboBox = comboBox;
		label.setOpaque(true);
		label.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		return getListCellLabel(list, value, index, isSelected, cellHasFocus);
	}

	/**
	 * Returns the label showing the value: a font name (or a Font) is shown in that font.
	 */
	public JLabel getListCellLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		float size = comboBox.getFont().getSize2D();
		if(value instanceof Font) {
			Font f = (Font)value;
			label.setText(f.getName());
			label.setFont(f.deriveFont(size));
		} else if(value!=null) {
			String name = value.toString();
			String key = name + " " + size;
			Font f = (Font)fonts.get(key);
			if(f==null) {
				f = new Font(name, Font.PLAIN, 1).deriveFont(size);
				fonts.put(key, f);
			}
			label.setText(name);
			// a font that can't show its own name is shown in the combo box's font
			if(f.canDisplayUpTo(name)==-1) {
				label.setFont(f);
			} else {
				label.setFont(comboBox.getFont());
			}
		} else {
			label.setText(" ");
			label.setFont(comboBox.getFont());
		}
		if(isSelected) {
			label.setBackground(list.getSelectionBackground());
			label.setForeground(list.getSelectionForeground());
		} else {
			label.setBackground(list.getBackground());
			label.setForeground(list.getForeground());
		}
		return label;
	}
}
