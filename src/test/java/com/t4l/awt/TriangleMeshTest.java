/*
 * Splits a 40 by 20 image, red on the left and blue on the right, into a 4 by 2 triangle mesh. The
 * mesh is mapped through a mirror-and-shift perspective, and the test checks the mesh bounds and
 * that each half lands on the opposite side.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.jai.PerspectiveTransform;

import org.junit.Test;

public class TriangleMeshTest {

	@Test
	public void theMeshCarriesTheImageWhereTheTransformGoes() {
		BufferedImage src = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 20, 20);
		g.setColor(Color.blue);
		g.fillRect(20, 0, 20, 20);
		g.dispose();
		// mirrored left to right and moved 100 along
		PerspectiveTransform t = PerspectiveTransform.getQuadToQuad(0, 0, 40, 0, 0, 20, 40, 20, 140, 0, 100, 0, 140, 20, 100, 20);
		TriangleMesh mesh = new TriangleMesh(4, 2, 40, 20, t);
		assertEquals(new Rectangle2D.Double(100, 0, 40, 20), mesh.getMeshBounds());
		BufferedImage out = mesh.meshedImage(src, null);
		// Read from the bounds' left edge, output x 5 is source x 35, in the blue half, and output
		// x 35 is source x 5, in the red half.
		assertEquals(Color.blue.getRGB(), out.getRGB(5, 10));
		assertEquals(Color.red.getRGB(), out.getRGB(35, 10));
	}
}
