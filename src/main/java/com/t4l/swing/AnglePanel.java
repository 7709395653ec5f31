/*
 * A dial component that turns mouse presses and drags into an angle around its center and, when
 * editingDisplacement is on, into a distance from that center. setFromPoint does this mapping, and
 * it repaints and fires the change listeners only when a value really changed. Releasing the mouse
 * fires the action listeners whether or not anything changed. setAngle and setDisplacement change
 * the state without firing anything. paintComponent draws the needle from the same fields, with
 * the same center and the same getRadius, so a drawn point matches the point that set it.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dial to choose an angle, in radians (0 points right, angles grow clockwise on the screen),
 * and optionally a displacement from the center between 0 and 1. Change listeners hear each change
 * while the user drags; action listeners hear when the user lets go.
 */
public class AnglePanel extends JComponent {
	/**
	 * Lies in [0, 2π) when set by the mouse; setAngle stores whatever value it is given.
	 */
	float angle = 0;
	/**
	 * Starts at 1 so the needle reaches the rim; the mouse changes it only while
	 * editingDisplacement is on.
	 */
	float displacement = 1;
	boolean editingDisplacement;
	boolean paintingTicks = true;
	Vector changeListeners = new Vector();
	Vector actionListeners = new Vector();

	public AnglePanel() {
		this(false);
	}

	public AnglePanel(boolean editingDisplacement) {
		this.editingDisplacement = editingDisplacement;
		setPreferredSize(new Dimension(32, 32));
		// One adapter is registered both as mouse listener and as motion listener, so presses,
		// drags and releases all arrive here.
		MouseAdapter mouseListener = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (isEnabled())
					setFromPoint(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				if (isEnabled())
					setFromPoint(e.getX(), e.getY());
			}

			public void mouseReleased(MouseEvent e) {
				if (isEnabled())
					fireActionListeners();
			}
		};
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
	}

	float getRadius() {
		// Half the shorter side minus a 2 pixel margin, at least 1 so the displacement division
		// never divides by zero; a 32x32 panel gives 14.
		return Math.max(1, Math.min(getWidth(), getHeight()) / 2f - 2);
	}

	void setFromPoint(int x, int y) {
		double dx = x - getWidth() / 2.0;
		double dy = y - getHeight() / 2.0;
		// A point exactly at the center has no direction, so it changes nothing.
		if (dx == 0 && dy == 0)
			return;
		double theta = Math.atan2(dy, dx);
		// atan2 returns -π..π; adding 2π moves that into [0, 2π). A point straight above the
		// center (dx 0, dy -10) gives -π/2 and becomes 3π/2, because screen y grows downward.
		if (theta < 0)
			theta += 2 * Math.PI;
		float newAngle = (float) theta;
		float newDisplacement = displacement;
		if (editingDisplacement)
			newDisplacement = (float) Math.min(1, Math.sqrt(dx * dx + dy * dy) / getRadius());
		// A drag that leaves both values as they were fires nothing.
		if (newAngle != angle || newDisplacement != displacement) {
			angle = newAngle;
			displacement = newDisplacement;
			repaint();
			fireChangeListeners();
		}
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * Sets the angle without telling the listeners.
	 */
	public void setAngle(float f) {
		angle = f;
		repaint();
	}

	public float getDisplacement() {
		return displacement;
	}

	/**
	 * Sets the displacement, kept between 0 and 1, without telling the listeners.
	 */
	public void setDisplacement(float f) {
		displacement = Math.max(0, Math.min(1, f));
		repaint();
	}

	public void setEditingDisplacement(boolean b) {
		editingDisplacement = b;
		repaint();
	}

	public void setPaintingTicks(boolean b) {
		paintingTicks = b;
		repaint();
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public void addActionListener(ActionListener l) {
		if (!actionListeners.contains(l))
			actionListeners.add(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < changeListeners.size(); a++) {
			((ChangeListener) changeListeners.get(a)).stateChanged(e);
		}
	}

	protected void fireActionListeners() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "angle");
		for (int a = 0; a < actionListeners.size(); a++) {
			((ActionListener) actionListeners.get(a)).actionPerformed(e);
		}
	}

	public void setToolTipText(LocalizedString s) {
		setToolTipText(s == null ? null : s.getLocalizedText());
	}

	protected void paintComponent(Graphics g0) {
		// Works on a copy, so the antialiasing and the stroke set here stay out of the caller's
		// Graphics; the copy is disposed at the end.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double cx = getWidth() / 2.0;
		double cy = getHeight() / 2.0;
		float r = getRadius();
		Ellipse2D circle = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
		g.setColor(Color.white);
		g.fill(circle);
		g.setColor(isEnabled() ? Color.gray : Color.lightGray);
		g.draw(circle);
		if (paintingTicks) {
			// Eight ticks 45 degrees apart, each running from 80% of the radius to the rim.
			for (int a = 0; a < 8; a++) {
				double t = a * Math.PI / 4;
				g.draw(new Line2D.Double(cx + Math.cos(t) * r * .8, cy + Math.sin(t) * r * .8, cx + Math.cos(t) * r, cy + Math.sin(t) * r));
			}
		}
		// Without displacement editing the needle always reaches the rim, whatever value
		// displacement holds.
		double d = editingDisplacement ? displacement * r : r;
		double x = cx + Math.cos(angle) * d;
		double y = cy + Math.sin(angle) * d;
		g.setColor(isEnabled() ? Color.darkGray : Color.lightGray);
		g.setStroke(new BasicStroke(1.5f));
		g.draw(new Line2D.Double(cx, cy, x, y));
		g.fill(new Ellipse2D.Double(x - 2.5, y - 2.5, 5, 5));
		g.dispose();
	}
}
