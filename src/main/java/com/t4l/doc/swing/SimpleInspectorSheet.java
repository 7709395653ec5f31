package com.t4l.doc.swing;

import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A sheet that shows a message and, optionally, a button; its menu holds one item that does what
 * the button does. Subclasses decide when it shows.
 */
public abstract class SimpleInspectorSheet implements InspectorSheet {
	String textKey;
	String menuKey;
	String buttonKey;
	String buttonToolTipKey;
	ActionListener listener;

	JPanel panel = new JPanel(new GridBagLayout());
	JLabel label = new JLabel("", SwingConstants.CENTER);
	JButton button = new JButton();

	public SimpleInspectorSheet(String textKey, String menuKey) {
		this(textKey, menuKey, null, null, null, false);
	}

	/**
	 * @param showButton whether the sheet shows a button that runs the listener
	 */
	public SimpleInspectorSheet(String textKey, String menuKey, String buttonKey, String buttonToolTipKey,
			ActionListener listener, boolean showButton) {
		this.textKey = textKey;
		this.menuKey = menuKey;
		this.buttonKey = buttonKey;
		this.buttonToolTipKey = buttonToolTipKey;
		this.listener = listener;
		panel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(10, 10, 10, 10);
		panel.add(label, c);
		if (showButton && null != listener) {
			c.gridy++;
			button.addActionListener(listener);
			panel.add(button, c);
		}
		updateLocale(Locale.getDefault());
	}

	public void setTextKey(String key) {
		textKey = key;
		updateLocale(Locale.getDefault());
	}

	public void setButtonKey(String key) {
		buttonKey = key;
		updateLocale(Locale.getDefault());
	}

	public void setButtonToolTipKey(String key) {
		buttonToolTipKey = key;
		updateLocale(Locale.getDefault());
	}

	public void updateLocale(Locale l) {
		label.setText(null == textKey ? "" : "<html><center>" + Strings.Get(textKey) + "</center></html>");
		button.setText(null == buttonKey ? "" : Strings.Get(buttonKey));
		button.setToolTipText(null == buttonToolTipKey ? null : Strings.Get(buttonToolTipKey));
	}

	public String getName() {
		return "SimpleInspectorSheet " + System.identityHashCode(this);
	}

	public JComponent getContents() {
		return panel;
	}

	public abstract boolean shouldShow();

	/**
	 * Adds one item, which runs the listener; without a listener the item is disabled.
	 */
	public void populateMenu(JMenu menu) {
		JMenuItem item = new JMenuItem(Strings.Get(menuKey));
		if (null == listener) {
			item.setEnabled(false);
		} else {
			item.addActionListener(listener);
		}
		menu.add(item);
	}
}
