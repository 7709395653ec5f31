package com.t4l.swing;

import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * A label for a file of the program's own resources, whose preview can be drawn at a fraction of
 * its size.
 */
public class Tech4LearningFileLabel extends FileLabel {
	double scalePreviewAmount = 1;

	public Tech4LearningFileLabel(URL url, Strings strings, boolean showText) {
		super(url, strings, showText);
	}

	/**
	 * @param d the scale of the preview: .5 draws it at half its size.
	 */
	public void setScalePreviewAmount(double d) {
		scalePreviewAmount = d;
	}

	protected BufferedImage getPreviewImage(BufferedImage image) {
		if (image != null && scalePreviewAmount != 1) {
			int w = Math.max(1, (int) (image.getWidth() * scalePreviewAmount));
			int h = Math.max(1, (int) (image.getHeight() * scalePreviewAmount));
			image = ImageUtilities.createScaledImage(image, w, h, true, false);
		}
		return super.getPreviewImage(image);
	}
}
