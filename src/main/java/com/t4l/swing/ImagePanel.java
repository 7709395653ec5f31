package com.t4l.swing;

import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.JPanel;

/**
 * A panel that paints an image as its background and takes the image's size. An image given by
 * URL is loaded when callLazyConstructor() is called, or when the panel is first measured.
 */
public class ImagePanel extends JPanel {
	Image image;
	URL source;

	public ImagePanel(URL source) {
		this.source = source;
	}

	public ImagePanel(Image image) {
		this.image = image;
	}

	/**
	 * Loads the image now, if it is not loaded yet.
	 */
	public void callLazyConstructor() {
		if (image == null && source != null) {
			image = ImageUtilities.createBufferedImage(source);
		}
	}

	public Dimension getPreferredSize() {
		callLazyConstructor();
		if (image == null)
			return super.getPreferredSize();
		Dimension d = new Dimension(image.getWidth(null), image.getHeight(null));
		Dimension d2 = super.getPreferredSize();
		d.width = Math.max(d.width, d2.width);
		d.height = Math.max(d.height, d2.height);
		return d;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		callLazyConstructor();
		if (image != null)
			g.drawImage(image, 0, 0, null);
	}
}
