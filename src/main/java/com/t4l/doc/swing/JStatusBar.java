package com.t4l.doc.swing;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The status line along the bottom of an application frame. It is hidden until the frame is
 * asked to show it.
 */
public class JStatusBar extends JPanel {
	private static final long serialVersionUID = 1L;

	public JStatusBar() {
		super(new FlowLayout(FlowLayout.LEFT));
		setBorder(BorderFactory.createEtchedBorder());
		setVisible(false);
	}
}
