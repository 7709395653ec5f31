package com.t4l.io.novel;

import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.util.Strings;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Wraps a renderer of locations so that files and folders show their localized names (see
 * Strings.GetLocalizedFilename); other locations show their own names.
 */
public class LocalizedRenderer implements ListCellRenderer {
	ListCellRenderer renderer;

	public LocalizedRenderer(ListCellRenderer renderer) {
		this.renderer = renderer;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if(c instanceof JLabel && value instanceof IOLocation) {
			String name;
			if(value instanceof FileLocation)
				name = Strings.GetLocalizedFilename(((FileLocation)value).getFile());
			else
				name = ((IOLocation)value).getName();
			((JLabel)c).setText(name);
		}
		return c;
	}
}
