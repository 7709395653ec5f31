package com.obberex.plaf;

import com.obberex.swing.io.GraphicCache;
import com.obberex.swing.io.IOLocation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Renders the rows of a source list: category headers in small gray capitals, and locations
 * (or any other value) indented with an icon: a location's icon comes from the graphic cache.
 */
public class SourceListLocationRenderer implements ListCellRenderer {

	protected GraphicCache graphicCache;
	protected JList list;
	JLabel label = new JLabel();
	JLabel categoryLabel = new JLabel();

	/**
	 * @param graphicCache the cache of the pane the list belongs to.
	 * @param list the list this renders.
	 */
	public SourceListLocationRenderer(GraphicCache graphicCache, JList list) {
		this.graphicCache = graphicCache;
		this.list = list;
		label.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 3));
		categoryLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 3));
		categoryLabel.setForeground(new Color(0x707e8b));
	}

	/** Whether a value is a category header. By default the String values are. */
	protected boolean isCategory(Object value) {
		return value instanceof String;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if(isCategory(value)) {
			categoryLabel.setFont(list.getFont().deriveFont(Font.BOLD, list.getFont().getSize2D() - 1));
			categoryLabel.setText(value.toString().toUpperCase());
			return categoryLabel;
		}
		return getRenderer(value, isSelected);
	}

	/** The label showing a value that is not a category. */
	protected JLabel getRenderer(Object value, boolean selected) {
		label.setFont(list.getFont());
		label.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
		label.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
		if(value instanceof IOLocation) {
			IOLocation loc = (IOLocation)value;
			label.setText(loc.getName());
			Icon icon = graphicCache.getIcon(loc);
			if(icon==null)
				icon = UIManager.getIcon(loc.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
			label.setIcon(icon);
		} else {
			label.setText(value==null ? "" : value.toString());
			label.setIcon(null);
		}
		return label;
	}
}
