package com.t4l.swing;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ToolTipManager;

/**
 * A list that shows the tooltip of the cell under the mouse, as its cell renderer sets it, even
 * when the list itself has no tooltip.
 */
public class TooltippedJList extends JList {

	public TooltippedJList(Vector data) {
		super(data);
		ToolTipManager.sharedInstance().registerComponent(this);
	}
}
