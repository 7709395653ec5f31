/*
 * A transparent tab panel that shows its name in a label and selects itself in its
 * TabbedComponentPanel when pressed. Its selected flag only changes how it is painted, white or
 * grey.
 */
package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A tab of a TabbedComponentPanel, showing its name. Clicking it selects it in the panel.
 */
public class JTab extends JPanel {
	protected TabbedComponentPanel panel;
	protected JLabel label = new JLabel();
	boolean selected = false;

	public JTab(TabbedComponentPanel panel, String name) {
		// The horizontal gap of 4 separates the name from anything a subclass adds on the east,
		// such as a close button.
		super(new BorderLayout(4, 0));
		this.panel = panel;
		setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
		add(label, BorderLayout.CENTER);
		setName(name);
		// Not opaque, because paintComponent draws a rounded shape and the parent must show
		// through at the corners.
		setOpaque(false);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				JTab.this.panel.selectTab(JTab.this);
			}
		});
	}

	public void setName(String name) {
		super.setName(name);
		// Keeps the component name and the visible text the same.
		label.setText(name);
	}

	public void setSelected(boolean b) {
		selected = b;
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	protected void paintComponent(Graphics g) {
		g.setColor(selected ? Color.white : new Color(0xdd, 0xdd, 0xdd));
		// The shape is drawn 8 pixels taller than the tab, so its lower rounded corners fall
		// outside and only the top corners show rounded.
		g.fillRoundRect(0, 0, getWidth() - 1, getHeight() + 8, 8, 8);
		g.setColor(Color.gray);
		g.drawRoundRect(0, 0, getWidth() - 1, getHeight() + 8, 8, 8);
	}
}
