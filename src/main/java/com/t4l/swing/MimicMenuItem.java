package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * A menu item that copies another one (for a contextual menu): it shows the other item's text,
 * accelerator and enabled state as they change, and choosing it clicks the other item.
 */
public class MimicMenuItem extends JMenuItem {
	JMenuItem original;
	boolean showIcon;

	public MimicMenuItem(JMenuItem original, boolean showIcon) {
		this.original = original;
		this.showIcon = showIcon;
		update();
		original.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				update();
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MimicMenuItem.this.original.doClick(0);
			}
		});
	}

	public void update() {
		setText(original.getText());
		setAccelerator(original.getAccelerator());
		setEnabled(original.isEnabled());
		setToolTipText(original.getToolTipText());
		setIcon(showIcon ? original.getIcon() : null);
	}

	/**
	 * The original may have been enabled or disabled by its action since this item last looked.
	 */
	public boolean isEnabled() {
		return original == null ? super.isEnabled() : original.isEnabled();
	}
}
