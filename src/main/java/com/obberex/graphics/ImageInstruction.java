/*
 * Records one image drawn into a destination rectangle, with the transform and opacity that the
 * superclass constructor copies; the image and rectangle are stored as given, and only getDestRect
 * hands out a copy.
 */
package com.obberex.graphics;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** An image drawn into a rectangle. */
public class ImageInstruction extends GraphicInstruction {
	final BufferedImage image;
	final Rectangle2D destRect;

	ImageInstruction(BufferedImage image, Rectangle2D destRect, AffineTransform transform, float opacity) {
		super(transform, opacity);
		this.image = image;
		this.destRect = destRect;
	}

	public BufferedImage getImage() {
		return image;
	}

	public Rectangle2D getDestRect() {
		// A clone, so callers cannot change the recorded rectangle.
		return (Rectangle2D) destRect.clone();
	}

	public String toString() {
		// This is the line the debug hot key prints for each image instruction.
		return "ImageInstruction[" + image.getWidth() + "x" + image.getHeight() + " in " + destRect + ", opacity=" + opacity + "]";
	}
}
