package com.t4l.swing;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed pane that repaints all of itself when another tab is selected, so that no part of the
 * previous tab is left on the screen.
 */
public class RepaintableTabbedPane extends JTabbedPane {

	public RepaintableTabbedPane() {
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				revalidate();
				repaint();
			}
		});
	}
}
