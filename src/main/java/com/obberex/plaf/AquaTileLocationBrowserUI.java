package com.obberex.plaf;

import com.obberex.swing.io.LocationBrowser;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Tiles in the style of Mac OS X: a white background, and the name of a selected tile in white on
 * a blue label (gray when the list doesn't have the focus).
 */
public class AquaTileLocationBrowserUI extends TileLocationBrowserUI {

	public AquaTileLocationBrowserUI(LocationBrowser browser) {
		super(browser);
		list.setBackground(Color.white);
		list.setCellRenderer(new TileRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, false, false);
				label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
				if(isSelected) {
					label.setOpaque(true);
					label.setBackground(list.hasFocus() ? new Color(0x3875d7) : new Color(0xcacaca));
					label.setForeground(list.hasFocus() ? Color.white : Color.black);
				}
				return label;
			}
		});
	}
}
