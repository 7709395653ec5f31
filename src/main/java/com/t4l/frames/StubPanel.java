package com.t4l.frames;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * The strip under the frame list that holds the add-frame buttons and the onion skin control. It
 * is shaded like the tabs above the list and set off from the list by a line.
 */
class StubPanel extends JPanel {
	static final Color border = new Color(150, 150, 150);
	static final Color top = new Color(252, 252, 252);
	static final Color bottom = new Color(225, 225, 225);

	StubPanel(LayoutManager layout) {
		super(layout);
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), bottom));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setColor(border);
		g2.drawLine(0, 0, getWidth() - 1, 0);
	}
}
