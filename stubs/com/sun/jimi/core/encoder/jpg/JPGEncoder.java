/*
 * Small working replacement for the Jimi image library's JPEG encoder, handing on to the JPEG
 * writer of javax.imageio.
 */
package com.sun.jimi.core.encoder.jpg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import javax.swing.ImageIcon;

public class JPGEncoder {
	/**
	 * Writes the image as JPEG at the given quality (0 to 100). Transparent parts are laid on
	 * white, as JPEG has no alpha.
	 */
	public void encode(Image image, OutputStream out, int quality) throws IOException {
		if (!(image instanceof BufferedImage))
			image = new ImageIcon(image).getImage();
		int w = image.getWidth(null), h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			throw new IOException("The image has no size");
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.drawImage(image, 0, 0, null);
		g.dispose();

		Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
			throw new IOException("No JPEG writer");
		ImageWriter writer = (ImageWriter) writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100f);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
			ios.close();
		}
	}
}
