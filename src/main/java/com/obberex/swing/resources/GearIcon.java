package com.obberex.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

/**
 * A gear of eight teeth with a hole in the middle.
 */
public class GearIcon implements Icon {

	int size;
	Color color;

	/**
	 * @param size the width and height of the icon.
	 * @param color the color of the gear, or null for dark gray (light gray on a disabled
	 * component).
	 */
	public GearIcon(int size, Color color) {
		this.size = size;
		this.color = color;
	}

	public int getIconWidth() {
		return size;
	}

	public int getIconHeight() {
		return size;
	}

	public void paintIcon(Component c, Graphics g0, int x, int y) {
		Graphics2D g = (Graphics2D)g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color fg = color;
		if(fg==null)
			fg = c!=null && !c.isEnabled() ? Color.lightGray : new Color(64, 64, 64);
		g.setColor(fg);
		double center = size / 2.0;
		double outer = size / 2.0;
		double inner = size * .35;
		GeneralPath teeth = new GeneralPath();
		int n = 16;
		for(int a = 0; a < 2 * n; a++) {
			double r = (a / 2) % 2 == 0 ? outer : inner;
			double theta = Math.PI * a / n;
			double px = x + center + r * Math.cos(theta);
			double py = y + center + r * Math.sin(theta);
			if(a==0) {
				teeth.moveTo((float)px, (float)py);
			} else {
				teeth.lineTo((float)px, (float)py);
			}
		}
		teeth.closePath();
		Area gear = new Area(teeth);
		gear.add(new Area(new Ellipse2D.Double(x + center - inner, y + center - inner, 2 * inner, 2 * inner)));
		double hole = size * .15;
		gear.subtract(new Area(new Ellipse2D.Double(x + center - hole, y + center - hole, 2 * hole, 2 * hole)));
		g.fill(gear);
		g.dispose();
	}
}
