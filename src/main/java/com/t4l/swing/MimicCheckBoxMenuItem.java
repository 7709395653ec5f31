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
		update();
		original.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				update();
			}
		});
		original.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				update();
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MimicCheckBoxMenuItem.this.original.doClick(0);
				update();
			}
		});
	}

	public void update() {
		setText(original.getText());
		setEnabled(original.isEnabled());
		setSelected(original.isSelected());
	}
}
