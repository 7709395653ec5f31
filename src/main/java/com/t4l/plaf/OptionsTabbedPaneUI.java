package com.t4l.plaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A flat tabbed pane look for option panels: the tabs are a row of square buttons with a light
 * gradient, the selected one darker, and the content sits under a single line.
 */
public class OptionsTabbedPaneUI extends BasicTabbedPaneUI {

	static final Color border = new Color(150, 150, 150);

	/**
	 * @param tabs the tabbed pane this UI will be installed on. Its tabs get a smaller font.
	 */
	public OptionsTabbedPaneUI(JTabbedPane tabs) {
		Font f = tabs.getFont();
		if(f!=null && f.getSize2D()>11)
			tabs.setFont(f.deriveFont(11f));
	}

	protected void installDefaults() {
		super.installDefaults();
		tabAreaInsets = new Insets(2, 2, 0, 2);
		contentBorderInsets = new Insets(1, 0, 0, 0);
		selectedTabPadInsets = new Insets(0, 0, 0, 0);
		tabInsets = new Insets(3, 10, 3, 10);
	}

	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		Graphics2D g2 = (Graphics2D)g;
		Color top = isSelected ? new Color(190, 190, 190) : new Color(252, 252, 252);
		Color bottom = isSelected ? new Color(215, 215, 215) : new Color(225, 225, 225);
		g2.setPaint(new GradientPaint(0, y, top, 0, y + h, bottom));
		g2.fillRect(x, y, w, h);
	}

	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
		g.setColor(border);
		g.drawRect(x, y, w - 1, h - 1);
	}

	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect,
			Rectangle textRect, boolean isSelected) {
		if(tabPane.hasFocus() && isSelected) {
			Rectangle r = rects[tabIndex];
			g.setColor(new Color(60, 120, 220, 140));
			g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
		}
	}

	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
		Rectangle r = new Rectangle(0, 0, tabPane.getWidth(), tabPane.getHeight());
		int y = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		g.setColor(border);
		g.drawLine(r.x, y, r.x + r.width - 1, y);
	}
}
