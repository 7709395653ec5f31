/*
 * Checks MultiFilter: its settings round-trip through the encoded filter string, chroma keying
 * makes only the key colour transparent, Chromakey.replaceChromaValues passes a root's chroma
 * settings only to filters set to follow the defaults, and a default filter reports itself unused
 * and leaves pixels unchanged.
 */
package com.t4l.raster.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MultiFilterTest {

	@Test
	public void settingsSurviveTheFilterStringOfADocument() {
		MultiFilter f = new MultiFilter(0.5f, -0.25f, 0, 0.1f, -1, 0.75f, 0.2f);
		f.setOpacity(0.5f);
		f.setChromaKeying(true);
		f.setChromaKeyColor(Color.green);
		f.setChromaRange(-0.5f);
		// The string is read back into a fresh filter built from the fxMulti type; the round trip
		// must give an equal filter.
		String s = ImageFilterUtilities.encodeImageFilter(f, null, false);
		ImageFilter read = ImageFilterUtilities.buildFilter(ImageFilterUtilities.fxMulti);
		read.fromString(s);
		assertEquals(f, read);
	}

	@Test
	public void chromaKeyClearsTheKeyColourOnly() {
		BufferedImage bi = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		// Opaque pure green, the key colour, beside opaque pure red.
		bi.setRGB(0, 0, 0xff00ff00);
		bi.setRGB(1, 0, 0xffff0000);
		MultiFilter f = new MultiFilter();
		f.setChromaKeying(true);
		f.setChromaKeyColor(Color.green);
		f.setChromaRange(-0.5f);
		f.filter(bi);
		// Only the alpha byte of the keyed pixel is checked, while the red pixel must come through
		// with every channel intact.
		assertEquals(0, bi.getRGB(0, 0) >>> 24);
		assertEquals(0xffff0000, bi.getRGB(1, 0));
	}

	@Test
	public void rootChromaValuesReachOnlyFiltersThatFollowTheDefaults() {
		Chromakey root = new Chromakey();
		root.setChromaKeyColor(Color.blue);
		MultiFilter following = new MultiFilter();
		following.setChromaDefaults(true);
		MultiFilter own = new MultiFilter();
		// The root list carries the chroma settings; of the targets, only the one with chroma
		// defaults on takes them.
		Chromakey.replaceChromaValues(new ImageFilter[] { root }, new ImageFilter[] { following, own });
		assertTrue(following.isChromaKeying());
		assertEquals(Color.blue, following.getChromaKeyColor());
		assertFalse(own.isChromaKeying());
		assertTrue(root.chromaEquals(following));
	}

	@Test
	public void neutralSettingsLeaveTheImageAlone() {
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, 0x80123456);
		MultiFilter f = new MultiFilter();
		// A new MultiFilter reports itself unused, and filtering with it must keep even a
		// half-transparent pixel exactly.
		assertFalse(f.isUsed());
		f.filter(bi);
		assertEquals(0x80123456, bi.getRGB(0, 0));
	}
}
