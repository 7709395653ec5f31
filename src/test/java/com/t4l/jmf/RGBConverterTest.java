package com.t4l.jmf;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.media.Format;
import javax.media.format.RGBFormat;

import org.junit.Test;

public class RGBConverterTest {

	@Test
	public void followsMasksStridesAndFlip() {
		// 2x2 pixels, blue in the high byte, rows of 3 ints, bottom row first
		int[] data = { 0, 0xff000000, 0x00ff0000, 0, 0x0000ff00, 0x00ffff00, 0 };
		RGBFormat format = new RGBFormat(new Dimension(2, 2), data.length, Format.intArray, 1, 32,
				0xff00, 0xff0000, 0xff000000, 1, 3, RGBFormat.TRUE, Format.NOT_SPECIFIED);
		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		RGBConverter.populateImage(data, 1, bi, format);
		assertEquals(0xff0000, bi.getRGB(0, 0) & 0xffffff);
		assertEquals(0xffff00, bi.getRGB(1, 0) & 0xffffff);
		assertEquals(0x0000ff, bi.getRGB(0, 1) & 0xffffff);
		assertEquals(0x00ff00, bi.getRGB(1, 1) & 0xffffff);
	}
}
