/*
 * Applies image filters through SetImageFilterAction and paints the page to check the result. A
 * chroma key set on the document's root clears the green half of a picture, letting the white page
 * show through. A MultiFilter set on the picture itself turns both halves gray.
 */
package com.t4l.visual.action;

import static org.junit.Assert.assertEquals;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImageTest;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class SetImageFilterActionTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		VisualImageTest.startFrames();
	}

	@Test
	public void theDocumentsChromaKeyClearsTheKeyColourOfItsPictures() throws Exception {
		VisualCanvas page = VisualImageTest.pageWithPicture(0x00ff00, 0xff0000);
		// The page is painted once before the filter is set, so the next paint must show the
		// change.
		VisualImageTest.paint(page);
		Chromakey key = new Chromakey();
		key.setChromaKeyColor(Color.green);
		// The action targets the document's root rather than the picture, yet the picture is
		// expected to be keyed.
		new SetImageFilterAction(new SimpleDocumentEditor(), new DocumentNode[] { page.getDocument().getRoot() }, key, true, false)
				.doAction();
		BufferedImage bi = VisualImageTest.paint(page);
		// The green half shows the white background; the red half is unchanged.
		assertEquals(0xffffff, bi.getRGB(25, 30) & 0xffffff);
		assertEquals(0xff0000, bi.getRGB(75, 30) & 0xffffff);
	}

	@Test
	public void aPicturesColourFilterChangesItsPixels() throws Exception {
		VisualCanvas page = VisualImageTest.pageWithPicture(0x00ff00, 0xff0000);
		MultiFilter gray = new MultiFilter(0, 0, 0, 0, -1, 0, 0);
		new SetImageFilterAction(new SimpleDocumentEditor(), new DocumentNode[] { page.getChildAt(0) }, new ImageFilter[] { gray }, null, true)
				.doAction();
		BufferedImage bi = VisualImageTest.paint(page);
		assertGray(bi.getRGB(25, 30));
		assertGray(bi.getRGB(75, 30));
	}

	/**
	 * A pixel is gray when its red, green and blue bytes are equal; alpha is not checked.
	 */
	static void assertGray(int rgb) {
		assertEquals(rgb & 0xff, (rgb >> 8) & 0xff);
		assertEquals(rgb & 0xff, (rgb >> 16) & 0xff);
	}
}
