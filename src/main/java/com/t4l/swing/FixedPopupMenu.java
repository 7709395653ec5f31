package com.t4l.swing;

import javax.swing.JPopupMenu;

/**
 * The popup menu of the program's toolbar buttons.
 */
public class FixedPopupMenu extends JPopupMenu {

	public FixedPopupMenu(String name) {
		super(name);
	}
}
