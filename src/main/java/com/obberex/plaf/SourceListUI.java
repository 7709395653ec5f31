package com.obberex.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.basic.BasicListUI;

/**
 * A list UI for the source list at the side of a file dialog: its own background, and a
 * selection painted by the UI across the whole row under a transparent renderer.
 */
public abstract class SourceListUI extends BasicListUI {

	protected void installDefaults() {
		super.installDefaults();
		list.setBackground(getBackground());
		list.setSelectionForeground(getSelectionForeground());
	}

	/** The background of the list. */
	protected abstract Color getBackground();

	/** The color of the text of a selected row. */
	protected abstract Color getSelectionForeground();

	/** Paints the selection behind a row. */
	protected abstract void paintSelection(Graphics g, Rectangle r, boolean focused);

	protected void paintCell(Graphics g, int row, Rectangle rowBounds, ListCellRenderer cellRenderer,
			ListModel dataModel, ListSelectionModel selModel, int leadIndex) {
		if(selModel.isSelectedIndex(row)) {
			Rectangle r = new Rectangle(0, rowBounds.y, list.getWidth(), rowBounds.height);
			paintSelection(g, r, list.hasFocus());
		}
		Object value = dataModel.getElementAt(row);
		java.awt.Component c = cellRenderer.getListCellRendererComponent(list, value, row, selModel.isSelectedIndex(row), false);
		if(c instanceof JComponent)
			((JComponent)c).setOpaque(false);
		rendererPane.paintComponent(g, c, list, rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height, true);
	}
}
