/*
 * Checks that ButtonCluster.install gives every button on a toolbar one UI and marks each first,
 * middle, last or only so it paints as a segment of one bar, and checks the outlines of the
 * capsule and square button shapes.
 */
package com.obberex.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;

import org.junit.Test;

public class ButtonClusterTest {

	@Test
	public void buttonsBecomeSegmentsOfOneBar() {
		JToolBar toolbar = new JToolBar();
		JButton a = new JButton("A");
		JButton b = new JButton("Bee");
		JButton c = new JButton("Sea horse");
		toolbar.add(a);
		// The label between a and b does not count, so b is still the middle segment.
		toolbar.add(new JLabel("not a button"));
		toolbar.add(b);
		toolbar.add(c);
		BevelButtonUI ui = new BevelButtonUI();
		ButtonCluster.install(toolbar, ui, true);
		assertSame(ui, a.getUI());
		assertEquals("first", a.getClientProperty(FilledButtonUI.SEGMENT_POSITION));
		assertEquals("middle", b.getClientProperty(FilledButtonUI.SEGMENT_POSITION));
		assertEquals("last", c.getClientProperty(FilledButtonUI.SEGMENT_POSITION));
		// The first and last buttons share a preferred size though their labels differ in length.
		assertEquals(c.getPreferredSize(), a.getPreferredSize());
		assertEquals(FilledButtonUI.FOCUS_INSIDE, ui.getFocusPainting(b));

		JToolBar single = new JToolBar();
		JButton only = new JButton("Only");
		single.add(only);
		ButtonCluster.install(single, new SquareButtonUI(), false);
		assertEquals("only", only.getClientProperty(FilledButtonUI.SEGMENT_POSITION));
		// A lone button, installed with false, paints its focus outside itself.
		assertEquals(FilledButtonUI.FOCUS_OUTSIDE, ((FilledButtonUI) only.getUI()).getFocusPainting(only));
		only.setEnabled(false);
		// A disabled button paints through a composite other than plain SrcOver.
		assertTrue(((FilledButtonUI) only.getUI()).getComposite(only) != AlphaComposite.SrcOver);
	}

	@Test
	public void roundShapesHaveRoundEnds() {
		GeneralPath capsule = CapsuleButtonUI.CAPSULE_SHAPE.getShape(new GeneralPath(), 100, 20);
		assertEquals(new Rectangle(0, 0, 100, 20), capsule.getBounds());
		// (1,1) lies in the corner the round end cuts off, while (10,2) lies inside the curve; the
		// square shape keeps its corner at (0.5,0.5).
		assertFalse(capsule.contains(1, 1));
		assertTrue(capsule.contains(10, 2));
		GeneralPath square = SquareButtonUI.SQUARE_SHAPE.getShape(new GeneralPath(), 100, 20);
		assertTrue(square.contains(0.5, 0.5));
	}
}
