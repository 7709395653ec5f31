/*
 * Groups a picture and a square on a page; VisualGroup.group returns the result as a
 * VisualTransformableGroup. One test checks that a scale flattening the group to zero width throws
 * and leaves the transform from the earlier resize in place. The other checks that ungrouping a
 * group resized to half size leaves the square at half its width.
 */
package com.t4l.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class VisualTransformableGroupTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	VisualCanvas page = new VisualCanvas(Color.white, 100, 50);
	/**
	 * The square is kept in a field so its size can be read after ungrouping.
	 */
	VisualShape square = new VisualShape(new Rectangle2D.Double(50, 10, 30, 30));

	/** A picture and a square on the page, grouped. */
	VisualTransformableGroup group() {
		VisualImage picture = new VisualImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB));
		page.add(picture, false);
		page.add(square, false);
		return (VisualTransformableGroup) VisualGroup.group(new Object[] { picture, square });
	}

	@Test
	public void aRejectedFlatteningKeepsTheGroupsSize() {
		VisualTransformableGroup group = group();
		group.setUntransformedBounds(new Rectangle2D.Double(0, 0, 50, 25));
		AffineTransform resized = group.getTransform();
		try {
			// A zero x scale would flatten the group. The test expects a RuntimeException and the
			// transform saved before the attempt.
			group.transform(AffineTransform.getScaleInstance(0, 1));
			fail();
		} catch (RuntimeException e) {
			assertEquals(resized, group.getTransform());
		}
	}

	@Test
	public void anUngroupedResizedGroupKeepsItsMembersSize() {
		VisualGroup group = group();
		Rectangle2D r = group.getBounds();
		group.setBounds(new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth() / 2, r.getHeight() / 2));
		page.remove(group);
		group.ungroup();
		// The square's width of 30, halved with the group, gives 15, checked to within 1.
		assertEquals(15, square.getBounds().getWidth(), 1);
	}
}
