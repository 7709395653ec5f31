package com.t4l.swing;

import com.t4l.error.ErrorManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A toggle button showing a thumbnail above its name. The thumbnail is loaded from its URL in a
 * thread of the given group, and scaled to the given size.
 */
public class ImageButton extends JToggleButton {
	int thumbWidth, thumbHeight;

	public ImageButton(final String imageURL, String name, int width, int height, ThreadGroup group) {
		super(name);
		thumbWidth = width;
		thumbHeight = height;
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setIcon(new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)));
		if (imageURL == null)
			return;
		Thread loader = new Thread(group, "Loading " + imageURL) {
			public void run() {
				try {
					BufferedImage bi = ImageIO.read(new URL(imageURL));
					if (bi == null)
						return;
					final Image scaled = bi.getScaledInstance(thumbWidth, thumbHeight, Image.SCALE_SMOOTH);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setIcon(new ImageIcon(scaled));
						}
					});
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		};
		loader.start();
	}
}
