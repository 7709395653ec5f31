package com.obberex.plaf;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ButtonUI;

/**
 * Joins the buttons of a container (usually a toolbar) into one bar of segments.
 */
public class ButtonCluster {

	/**
	 * Gives every button of the container the same UI, and marks each as the first, a middle
	 * or the last segment of the bar (or the only one), in the order they stand in the container.
	 * @param standardizeSizes whether every button gets the preferred size of the largest.
	 */
	public static void install(JComponent container, ButtonUI ui, boolean standardizeSizes) {
		Vector buttons = new Vector();
		for(int a = 0; a < container.getComponentCount(); a++) {
			Component c = container.getComponent(a);
			if(c instanceof AbstractButton)
				buttons.add(c);
		}
		int width = 0;
		int height = 0;
		for(int a = 0; a < buttons.size(); a++) {
			AbstractButton b = (AbstractButton)buttons.get(a);
			b.setUI(ui);
			String pos;
			if(buttons.size()==1) {
				pos = "only";
			} else if(a==0) {
				pos = "first";
			} else if(a==buttons.size() - 1) {
				pos = "last";
			} else {
				pos = "middle";
			}
			b.putClientProperty(FilledButtonUI.SEGMENT_POSITION, pos);
			Dimension d = b.getPreferredSize();
			width = Math.max(width, d.width);
			height = Math.max(height, d.height);
		}
		if(standardizeSizes) {
			for(int a = 0; a < buttons.size(); a++) {
				AbstractButton b = (AbstractButton)buttons.get(a);
				b.setPreferredSize(new Dimension(width, height));
			}
		}
	}
}
