package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that copies another one: it shows the other item's text, enabled and
 * selected state, and choosing it clicks the other item.
 */
public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem {
	JCheckBoxMenuItem original;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original) {
		this.original = original;
		copy();
		original.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				copy();
			}
		});
		original.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				copy();
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MimicCheckBoxMenuItem.this.original.doClick(0);
				copy();
			}
		});
	}

	void copy() {
		setText(original.getText());
		setEnabled(original.isEnabled());
		setSelected(original.isSelected());
	}
}
