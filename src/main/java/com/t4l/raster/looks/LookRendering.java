/*
 * Holds the image being processed along with its bounds, and records whether that image is owned.
 * An owned image is checked back into the ImageUtilities pool when it is replaced or flushed.
 * Width and height follow the image, so the direct size setters throw while an image is present.
 */
package com.t4l.raster.looks;

import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;

public class LookRendering extends LookRenderingInfo {
	private BufferedImage image;

	private boolean checkinImageWhenFinished = false;

	public LookRendering(BufferedImage image,
			boolean checkinImageWhenFinished) {
		// The image must be non-null; its size is read before setImage runs.
		super(0, 0, image.getWidth(), image.getHeight());
		setImage(image, checkinImageWhenFinished);
	}

	public Object clone() {
		// A clone would give two holders that could both check in the same owned image.
		throw new UnsupportedOperationException();
	}

	public boolean setWidth(int w) {
		if (image == null)
			return super.setWidth(w);
		throw new RuntimeException(
				"setWidth() not allowed; use setImage() to define the width");
	}

	public boolean isImageThrowAway() {
		return checkinImageWhenFinished;
	}

	public boolean setHeight(int h) {
		if (image == null)
			return super.setHeight(h);
		throw new RuntimeException(
				"setHeight() not allowed; use setImage() to define the height");
	}

	public synchronized void setImage(BufferedImage image,
			boolean checkinImageWhenFinished) {
		// The old image is checked in only when it was owned and is being replaced by a different
		// image or by null.
		if (this.checkinImageWhenFinished && this.image != null
				&& this.image != image) {
			ImageUtilities.checkinImage(this.image);
			this.image = null;
		}
		this.image = image;
		this.checkinImageWhenFinished = checkinImageWhenFinished;
		if (image != null) {
			super.setWidth(image.getWidth());
			super.setHeight(image.getHeight());
		}
	}

	public synchronized BufferedImage getImage(
			boolean safeToCheckImageInLater) {
		// Asking with false drops ownership until the next setImage, so the caller keeps the image
		// and it is never checked in.
		if (!safeToCheckImageInLater)
			checkinImageWhenFinished = false;
		return image;
	}

	public void flush() {
		// Checks in an owned image, clears ownership and leaves the bounds at the last image's
		// size.
		setImage(null, false);
	}

	protected void finalize() {
		flush();
	}
}
