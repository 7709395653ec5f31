package com.t4l.swing;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * The JList that the program's own lists are built on.
 */
public class FixedJList extends JList {

	public FixedJList(ListModel model) {
		super(model);
	}
}
