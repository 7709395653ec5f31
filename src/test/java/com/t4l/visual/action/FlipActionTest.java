/*
 * Flips a page's picture through a FlipAction and checks, by painting, that its two colour halves
 * swap at once and swap back on undo.
 */
package com.t4l.visual.action;

import static org.junit.Assert.assertEquals;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImageTest;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class FlipActionTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		VisualImageTest.startFrames();
	}

	@Test
	public void aFlippedPicturePaintsFlippedAtOnceAndUndoTurnsItBack() throws Exception {
		VisualCanvas page = VisualImageTest.pageWithPicture(0xff0000, 0x0000ff);
		// The page is painted once before the flip, so the paint after it must already show the
		// flipped picture.
		VisualImageTest.paint(page);
		FlipAction flip = new FlipAction(new SimpleDocumentEditor(), new DocumentNode[] { page.getChildAt(0) }, true);
		flip.doAction();
		BufferedImage bi = VisualImageTest.paint(page);
		// After the flip, blue shows at x 25 and red at x 75.
		assertEquals(0x0000ff, bi.getRGB(25, 30) & 0xffffff);
		assertEquals(0xff0000, bi.getRGB(75, 30) & 0xffffff);
		flip.undoAction();
		assertEquals(0xff0000, VisualImageTest.paint(page).getRGB(25, 30) & 0xffffff);
	}
}
