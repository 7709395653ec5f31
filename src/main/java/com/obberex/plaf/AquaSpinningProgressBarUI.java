package com.obberex.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Paints a progress bar as a wheel of twelve spokes that spins while the bar shows, whatever its
 * value: the busy indicator of Mac OS X.
 */
public class AquaSpinningProgressBarUI extends BasicProgressBarUI {

	static final int SPOKES = 12;

	/** The spoke that is darkest now. */
	int step = 0;

	Timer timer = new Timer(1000 / SPOKES, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			step = (step + 1) % SPOKES;
			if(progressBar!=null && progressBar.isShowing())
				progressBar.repaint();
		}
	});

	public void installUI(JComponent c) {
		super.installUI(c);
		c.setOpaque(false);
		timer.start();
	}

	public void uninstallUI(JComponent c) {
		timer.stop();
		super.uninstallUI(c);
	}

	public Dimension getPreferredSize(JComponent c) {
		return new Dimension(20, 20);
	}

	public void paint(Graphics g0, JComponent c) {
		Graphics2D g = (Graphics2D)g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(c.getWidth(), c.getHeight());
		g.translate(c.getWidth() / 2.0, c.getHeight() / 2.0);
		float outer = size / 2f - 1;
		float inner = outer / 2;
		g.setStroke(new BasicStroke(Math.max(1, size / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for(int a = 0; a < SPOKES; a++) {
			// the spoke of the current step is darkest, the ones behind it fade
			int age = (step - a + SPOKES) % SPOKES;
			int alpha = 255 - age * 200 / SPOKES;
			g.setColor(new Color(0, 0, 0, alpha));
			double theta = 2 * Math.PI * a / SPOKES;
			double cos = Math.cos(theta);
			double sin = Math.sin(theta);
			g.draw(new java.awt.geom.Line2D.Double(inner * cos, inner * sin, outer * cos, outer * sin));
		}
		g.dispose();
	}
}
