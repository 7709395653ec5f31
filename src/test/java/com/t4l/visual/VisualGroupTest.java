/*
 * Groups two filled squares on a page and checks how the group paints under a 1000-times zoom and
 * a clip, including after earlier paints with other clips. It also checks that expandNonClipArt
 * flattens a group of a group into its shapes. Grouping members of two different pages is expected
 * to throw IllegalArgumentException.
 */
package com.t4l.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import com.t4l.tree.DocumentNode;

import org.junit.BeforeClass;
import org.junit.Test;

public class VisualGroupTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		// Runs the Frames static initializer before any page is built.
		Class.forName("com.t4l.frames.Frames");
	}

	/** A red and a blue square on a 100 x 50 page, side by side. */
	static VisualShape[] squares(VisualCanvas page) {
		VisualShape[] s = { new VisualShape(new Rectangle2D.Double(10, 10, 30, 30)),
				new VisualShape(new Rectangle2D.Double(50, 10, 30, 30)) };
		for (int i = 0; i < s.length; i++) {
			s[i].setFill(i == 0 ? Color.red : Color.blue);
			s[i].setFillActive(true);
			page.add(s[i], false);
		}
		return s;
	}

	/** The page zoomed to 1000% at 20,20, painted where the clip y, h lets it. */
	static BufferedImage paintZoomed(VisualCanvas page, int y, int h) {
		BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		// The clip is set before the scale, so y and h are output rows.
		g.clipRect(0, y, 100, h);
		g.scale(1000, 1000);
		// Page point 20.05 maps to output pixel (20.05 - 20) x 1000 = 50, inside the red square
		// that spans 10 to 40.
		g.translate(-20, -20);
		page.paint(0, g, true);
		g.dispose();
		return bi;
	}

	@Test
	public void aGroupZoomedFarInPaintsTheVisiblePart() {
		VisualCanvas page = new VisualCanvas(Color.white, 100, 50);
		VisualGroup.group(squares(page));
		// Pixel 50,50 shows page point 20.05,20.05, inside the red square.
		assertEquals(0xff0000, paintZoomed(page, 0, 100).getRGB(50, 50) & 0xffffff);
	}

	@Test
	public void aGroupZoomedFarInPaintsEachStripThatScrollingUncovers() {
		VisualCanvas page = new VisualCanvas(Color.white, 100, 50);
		VisualGroup.group(squares(page));
		// Two earlier paints, the full view and then only the top 10 rows, come before the strip
		// from row 50 is painted. Its pixel 50,55, page point 20.05,20.055, must still be red.
		paintZoomed(page, 0, 100);
		paintZoomed(page, 0, 10);
		assertEquals(0xff0000, paintZoomed(page, 50, 10).getRGB(50, 55) & 0xffffff);
	}

	@Test
	public void aGroupHoldingOneGroupExpandsToItsMembers() {
		VisualCanvas page = new VisualCanvas(Color.white, 100, 50);
		VisualShape[] s = squares(page);
		DocumentNode outer = VisualGroup.group(new Object[] { VisualGroup.group(s) });
		// With true, the result is the two shapes rather than the inner group.
		assertArrayEquals(s, VisualGroup.expandNonClipArt(outer, true));
	}

	@Test(expected = IllegalArgumentException.class)
	public void membersOfTwoPagesAreNotGrouped() {
		VisualShape[] a = squares(new VisualCanvas(Color.white, 100, 50));
		VisualShape[] b = squares(new VisualCanvas(Color.white, 100, 50));
		// a[0] and b[0] sit on different pages.
		VisualGroup.group(new Object[] { a[0], b[0] });
	}
}
