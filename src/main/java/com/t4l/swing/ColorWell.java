/*
 * A panel holding one button whose icon fills the well's paint and draws a border. When the well
 * is clickable, clicking the button opens a color chooser shared by all wells. If the user
 * approves a different color, the well stores it through setColor and tells the action listeners.
 * A setColor call from code repaints the well but tells no one. Because the chooser is shared,
 * chooseColor loads it with this well's color before every showing.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A small button filled with a color. Clicking it (when it is clickable) lets the user choose
 * another color; action listeners are told when the color changes through the well.
 */
public class ColorWell extends JPanel {
	protected JButton button;
	/**
	 * May hold any Paint, but getColor reports gray for one that is not a Color; when it is null,
	 * only the border is drawn.
	 */
	protected Paint paint;
	boolean clickable;
	int wellWidth, wellHeight;
	Vector listeners = new Vector();
	/**
	 * Created on the first click and reused by every well after that.
	 */
	static SimpleColorChooserPanel chooser;

	public ColorWell(Color c) {
		this(c, true);
	}

	public ColorWell(Color c, boolean clickable) {
		this(c, clickable, 24, 16);
	}

	public ColorWell(Color c, boolean clickable, int width, int height) {
		super(new BorderLayout());
		this.paint = c;
		this.clickable = clickable;
		wellWidth = width;
		wellHeight = height;
		button = new JButton(new WellIcon());
		button.setMargin(new Insets(2, 2, 2, 2));
		button.setFocusPainted(false);
		button.setOpaque(false);
		add(button, BorderLayout.CENTER);
		setOpaque(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button reacts to clicks even when the well is not clickable; those clicks
				// are simply ignored here.
				if (ColorWell.this.clickable)
					chooseColor();
			}
		});
	}

	class WellIcon implements Icon {
		public int getIconWidth() {
			return wellWidth;
		}

		public int getIconHeight() {
			return wellHeight;
		}

		public void paintIcon(Component c, Graphics g0, int x, int y) {
			Graphics2D g = (Graphics2D) g0.create();
			if (paint != null) {
				// The paint is set after the origin moves to the icon's corner, so a pattern paint
				// lines up with the well.
				g.translate(x, y);
				g.setPaint(paint);
				g.fillRect(0, 0, wellWidth, wellHeight);
				g.translate(-x, -y);
			}
			// c is the button, which setEnabled also switches, so the border turns light gray when
			// the well is disabled.
			g.setColor(c.isEnabled() ? Color.darkGray : Color.lightGray);
			g.drawRect(x, y, wellWidth - 1, wellHeight - 1);
			g.dispose();
		}
	}

	/**
	 * Shows a color chooser starting at the well's color, and takes the color the user approves.
	 */
	protected void chooseColor() {
		if (chooser == null)
			chooser = new SimpleColorChooserPanel();
		chooser.setColor(getColor());
		// Null when the well does not sit inside a Frame.
		Frame f = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
		// The color is taken only when showDialog returns 1.
		if (chooser.showDialog(f, chooser.getDialogTitle()) == 1) {
			Color c = chooser.getSavedColor();
			// An approved color equal to the current one fires nothing; a non-Color paint never
			// equals it, so the new color replaces it.
			if (!c.equals(paint)) {
				setColor(c);
				fireActionListeners();
			}
		}
	}

	/**
	 * @return the well's color, or gray if it holds a paint that is not a color.
	 */
	public Color getColor() {
		if (paint instanceof Color)
			return (Color) paint;
		return Color.gray;
	}

	public void setColor(Color c) {
		paint = c;
		// Only the button repaints, and no listener is told.
		button.repaint();
	}

	public void addActionListener(ActionListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	protected void fireActionListeners() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "color");
		for (int a = 0; a < listeners.size(); a++) {
			((ActionListener) listeners.get(a)).actionPerformed(e);
		}
	}

	public void setToolTipText(String s) {
		super.setToolTipText(s);
		// The button covers the panel, so the tip has to be set on the button too for it to show
		// under the mouse.
		button.setToolTipText(s);
	}

	public void setToolTipText(LocalizedString s) {
		setToolTipText(s == null ? null : s.getLocalizedText());
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		button.setEnabled(b);
	}
}
