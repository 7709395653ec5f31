package com.t4l.swing;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows an image, centered, at a zoom. In MOVE_MODE the image can be dragged around to see the
 * parts that don't fit.
 */
public class BufferedImagePanel extends JPanel {
	public static final int MOVE_MODE = 1;

	BufferedImage image;
	double zoom = 1;
	int mode = 0;
	/** How far the image was dragged from the center. */
	Point offset = new Point(0, 0);

	public BufferedImagePanel() {
		MouseAdapter mouseListener = new MouseAdapter() {
			Point last;

			public void mousePressed(MouseEvent e) {
				last = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				if (mode != MOVE_MODE || last == null)
					return;
				offset.translate(e.getX() - last.x, e.getY() - last.y);
				last = e.getPoint();
				repaint();
			}
		};
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
	}

	public void setMode(int mode) {
		this.mode = mode;
		setCursor(mode == MOVE_MODE ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getDefaultCursor());
	}

	/**
	 * @param s "ZOOM TO " followed by a percentage, such as "ZOOM TO 100".
	 */
	public void setZoom(String s) {
		String prefix = "ZOOM TO ";
		if (!s.startsWith(prefix))
			throw new IllegalArgumentException("Unrecognized zoom: " + s);
		zoom = Double.parseDouble(s.substring(prefix.length()).trim()) / 100.0;
		repaint();
	}

	public void setImage(BufferedImage bi) {
		image = bi;
		offset.setLocation(0, 0);
		repaint();
	}

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		if (image == null)
			return;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		int w = (int) (image.getWidth() * zoom);
		int h = (int) (image.getHeight() * zoom);
		int x = (getWidth() - w) / 2 + offset.x;
		int y = (getHeight() - h) / 2 + offset.y;
		g.drawImage(image, x, y, w, h, null);
		g.dispose();
	}
}
