/*
 * Checks what GraphicsWriter records: colour, opacity and merged shapes through
 * FlattenTextGraphics2D, and shapes cut to or dropped by the clip.
 */
package com.obberex.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import org.junit.Test;

public class GraphicsWriterTest {

	@Test
	public void paintingIsRecordedAsShapesWithTheirState() {
		GraphicsWriter w = new GraphicsWriter(false);
		FlattenTextGraphics2D g = new FlattenTextGraphics2D(w, true);
		g.setColor(Color.red);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		Rectangle r = new Rectangle(1, 2, 30, 40);
		g.fill(r);
		g.setColor(Color.blue);
		g.draw(r);
		g.setFont(new Font("SansSerif", Font.PLAIN, 20));
		g.drawString("Hi", 0, 20);
		GraphicInstruction[] i = w.getInstructions(true);
		// With true, the fill and outline of the same rectangle come back as one
		// BasicShapeInstruction and the text as a FillInstruction; with false they stay three.
		assertEquals(2, i.length);
		BasicShapeInstruction s = (BasicShapeInstruction) i[0];
		assertEquals(Color.red, s.getFillPaint());
		assertEquals(Color.blue, s.getStrokePaint());
		assertEquals(0.5f, s.getOpacity(), 0);
		assertTrue(i[1] instanceof FillInstruction);
		assertEquals(3, w.getInstructions(false).length);
	}

	@Test
	public void withTheClipAppliedShapesOutsideItAreDropped() {
		GraphicsWriter w = new GraphicsWriter(true);
		w.setClip(0, 0, 10, 10);
		// Wholly outside the 10 by 10 clip, so nothing is kept; the next rectangle is cut to its 5
		// by 5 overlap.
		w.fillRect(20, 20, 5, 5);
		w.fillRect(5, 5, 10, 10);
		GraphicInstruction[] i = w.getInstructions(false);
		assertEquals(1, i.length);
		assertEquals(new Rectangle(5, 5, 5, 5), ((FillInstruction) i[0]).getShape().getBounds());
	}
}
