package com.t4l.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A left-aligned FlowLayout whose preferred size wraps the components into rows no wider than
 * the maximum width, so that a scroll pane around it scrolls down instead of sideways.
 */
public class WrapAroundFlowLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	int maximumWidth = Integer.MAX_VALUE;

	public WrapAroundFlowLayout() {
		super(FlowLayout.LEFT);
	}

	public void setMaximumWidth(int w) {
		maximumWidth = w;
	}

	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int maxRowWidth = maximumWidth - insets.left - insets.right - 2 * getHgap();
			int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible()) continue;
				Dimension d = c.getPreferredSize();
				if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxRowWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			return new Dimension(width + insets.left + insets.right + 2 * getHgap(), height + insets.top + insets.bottom + 2 * getVgap());
		}
	}
}
