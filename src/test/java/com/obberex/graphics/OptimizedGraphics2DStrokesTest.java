/*
 * Checks that VisualShape paints an arrow-stroked line when a clip is set, by reading back one
 * pixel.
 */
package com.obberex.graphics;

import static org.junit.Assert.assertEquals;

import com.t4l.awt.ArrowStroke;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class OptimizedGraphics2DStrokesTest {

	/** A line with an arrow stroke, painted into a clipped graphics as a page is while playing. */
	@Test
	public void anArrowIsDrawnInsideTheClip() {
		VisualShape arrow = new VisualShape(new Line2D.Double(10, 50, 110, 50));
		arrow.setStroke(new ArrowStroke(10, ArrowStroke.ARROW_END));
		arrow.setStrokePaint(Color.black);
		arrow.setStrokeActive(true);
		BufferedImage bi = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 120, 100);
		g.setClip(0, 0, 120, 100);
		arrow.paint(g, false);
		g.dispose();
		// (50,50) lies on the line from (10,50) to (110,50); with alpha masked off, only black
		// gives 0, where the white background gives 0xffffff.
		assertEquals(0, bi.getRGB(50, 50) & 0xffffff);
	}
}
