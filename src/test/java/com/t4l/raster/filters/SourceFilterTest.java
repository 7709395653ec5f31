/*
 * Checks two pixel filters on tiny images: a median RemoveNoise of size 2 replaces a lone white
 * pixel with its grey surroundings, and RedEyeReduction lowers red where it dominates while
 * leaving a blue-dominant pixel as it was.
 */
package com.t4l.raster.filters;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class SourceFilterTest {

	@Test
	public void removeNoiseOfAnEvenSizeRemovesASpeck() {
		BufferedImage bi = new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 3; x++)
				bi.setRGB(x, y, 0xff808080);
		bi.setRGB(1, 1, 0xffffffff);
		new RemoveNoise(RemoveNoise.TYPE_MEDIAN, 2).filter(bi);
		assertEquals(0xff808080, bi.getRGB(1, 1));
	}

	@Test
	public void redEyeReductionNeverRaisesRed() {
		BufferedImage bi = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, 0xffc8503c);
		bi.setRGB(1, 0, 0xff3278c8);
		new RedEyeReduction().filter(bi);
		// Red 0xc8 drops to 0x3c, the same as the pixel's blue value, while green and blue stay.
		assertEquals(0xff3c503c, bi.getRGB(0, 0));
		assertEquals(0xff3278c8, bi.getRGB(1, 0));
	}
}
