/*
 * Small working replacement for the Jimi image library's JimiWriter: takes an image and the
 * JPEG options and writes the image with JPGEncoder.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

import com.sun.jimi.core.encoder.jpg.JPGEncoder;
import com.sun.jimi.core.options.JPGOptions;

public class JimiWriter {
	OutputStream out;
	JPGOptions options = new JPGOptions();
	Image source;

	JimiWriter(OutputStream out) {
		this.out = out;
	}

	public void setOptions(JPGOptions options) {
		this.options = options;
	}

	public void setSource(Image image) {
		source = image;
	}

	/** Encodes the source image to out. */
	public void putImage(OutputStream out) throws IOException {
		if (source == null)
			throw new IOException("No source image");
		new JPGEncoder().encode(source, out == null ? this.out : out, options.getQuality());
	}
}
