/*
 * Tests FRChromakeyDialog over a 4x4 image, half green and half red. load copies the Chromakey
 * filter's settings into the controls, edits only mark the dialog dirty, and save writes the
 * controls into the filter. A press on the preview picks the colour under it, checks chroma keying
 * and rebuilds the keyed image, while the filter itself stays unchanged.
 */
package com.t4l.frames.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.raster.filters.Chromakey;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class FRChromakeyDialogTest {

	/** 4x4: the left half green, the right half red. */
	static BufferedImage image() {
		BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				// Columns 0 and 1 are green; columns 2 and 3 are red.
				bi.setRGB(x, y, x < 2 ? 0x00ff00 : 0xff0000);
			}
		}
		return bi;
	}

	@Test
	public void onlySaveWritesTheControlsIntoTheFilter() {
		Chromakey filter = new Chromakey();
		filter.setChromaKeying(false);
		filter.setGlobalKey(true);
		FRChromakeyDialog d = new FRChromakeyDialog(image(), filter);
		d.load();
		assertFalse(d.chromaCheckBox.isSelected());
		assertTrue(d.globalCheckBox.isSelected());

		d.chromaCheckBox.setSelected(true);
		d.colorWell.setColor(Color.red);
		d.globalCheckBox.setSelected(false);
		// Before save, the filter still holds its old chroma setting while the dialog reports
		// unsaved edits.
		assertTrue(d.isDirty());
		assertFalse(filter.isChromaKeying());

		assertTrue(d.save());
		assertTrue(filter.isChromaKeying());
		assertEquals(Color.red, filter.getChromaKeyColor());
		assertFalse(filter.isGlobalKey());
		assertFalse(d.isDirty());
	}

	@Test
	public void clickOnThePreviewKeysTheColourUnderIt() {
		Chromakey filter = new Chromakey();
		filter.setChromaKeying(false);
		FRChromakeyDialog d = new FRChromakeyDialog(image(), filter);
		d.load();
		// the 4x4 image is drawn 40x40 in the middle of 80x40
		d.preview.setSize(80, 40);
		d.preview.dispatchEvent(new MouseEvent(d.preview, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
		// The press outside the image changes nothing.
		assertFalse(d.chromaCheckBox.isSelected());

		d.preview.dispatchEvent(new MouseEvent(d.preview, MouseEvent.MOUSE_PRESSED, 0, 0, 25, 5, 1, false));
		assertTrue(d.chromaCheckBox.isSelected());
		assertEquals(Color.green, d.colorWell.getColor());
		// getRGB >>> 24 is the alpha: the green pixel at (0, 0) is now transparent, and the red
		// one at (3, 0) stays opaque.
		assertEquals(0, d.keyed.getRGB(0, 0) >>> 24);
		assertEquals(255, d.keyed.getRGB(3, 0) >>> 24);
		assertFalse(filter.isChromaKeying());
	}
}
