package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.lang.ref.SoftReference;

import javax.imageio.ImageIO;

/**
 * A texture paint whose image lives in a file. The image is kept in memory only softly, and read
 * back from the file when it was let go. A paint made from an image writes it to a cache file the
 * first time the file is asked for.
 */
public class CachingTexturePaint implements IsTexturePaint {
	File file;
	String name;
	Rectangle2D anchor;
	BufferedImage image;
	SoftReference softImage;

	/** A null anchor covers the image at its own size, from 0,0. */
	public CachingTexturePaint(BufferedImage image, Rectangle2D anchor) {
		this.image = image;
		this.anchor = anchor == null ? new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight())
				: (Rectangle2D) anchor.clone();
		name = "texture.png";
	}

	public CachingTexturePaint(File file, Rectangle2D anchor) {
		this.file = file;
		this.name = file.getName();
		if (anchor == null) {
			BufferedImage bi = getImage();
			anchor = new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
		}
		this.anchor = (Rectangle2D) anchor.clone();
	}

	public synchronized File getFile() {
		if (file == null) {
			try {
				file = MiscAWT.cache(-1L, image);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			softImage = new SoftReference(image);
			image = null;
		}
		return file;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public synchronized BufferedImage getImage() {
		if (image != null) return image;
		BufferedImage bi = softImage == null ? null : (BufferedImage) softImage.get();
		if (bi == null) {
			try {
				bi = ImageIO.read(file);
			} catch (Exception e) {
				throw new RuntimeException("The texture \"" + file + "\" could not be read.", e);
			}
			if (bi == null) throw new RuntimeException("The texture \"" + file + "\" could not be read.");
			softImage = new SoftReference(bi);
		}
		return bi;
	}

	public Rectangle2D getAnchorRect() {
		return (Rectangle2D) anchor.clone();
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return new TexturePaint(getImage(), anchor).createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return getImage().getColorModel().getTransparency();
	}
}
