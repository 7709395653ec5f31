/*
 * Adds a close button on the east side of the tab's name, and every click on it calls the
 * subclass's close().
 */
package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A tab with a button that closes it.
 */
public abstract class ClosableJTab extends JTab {
	/**
	 * The button is flat and cannot take focus, so it shows as a bare mark and clicking it leaves
	 * keyboard focus where it was.
	 */
	protected JButton closeButton = new JButton("\u00d7");

	public ClosableJTab(TabbedComponentPanel panel, String name) {
		super(panel, name);
		closeButton.setMargin(new Insets(0, 2, 0, 2));
		closeButton.setBorderPainted(false);
		closeButton.setContentAreaFilled(false);
		closeButton.setFocusable(false);
		add(closeButton, BorderLayout.EAST);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
	}

	/**
	 * Called when the user clicks the close button.
	 */
	public abstract void close();
}
