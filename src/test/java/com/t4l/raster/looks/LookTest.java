/*
 * Checks that a Look survives a round trip through its XML with typed property values, that a new
 * Look changes nothing over a region, and that an indented border block with a linear gradient
 * fill loads both gradient colours. The gradient case takes the fill list from the border-fill
 * property and reads the colours off the GradientPaintExt held by its first BorderFill.
 */
package com.t4l.raster.looks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import org.junit.Test;

import com.sun.glf.goodies.GradientPaintExt;

public class LookTest {

	@Test
	public void aLookReadsBackWhatItWrites() {
		Look look = new Look();
		look.setProperty("brightness", new Double(0.5));
		look.setProperty("edge", "bevel");
		look.setProperty("bevel-amount", new Double(4));
		look.setProperty("chroma-color", Color.green);
		// Constructing from getXML is the read path; the Double and Color values must come back as
		// those types, not as text.
		Look read = new Look(look.getXML());
		assertTrue(read.isEquivalentTo(look));
		assertEquals(new Double(4), read.getProperty("bevel-amount"));
		assertEquals(Color.green, read.getProperty("chroma-color"));
	}

	@Test
	public void aNewLookChangesNothing() {
		assertFalse(new Look().isUsed(new Rectangle2D.Double(0, 0, 10, 10)));
	}

	@Test
	public void anIndentedGradientBorderLoads() {
		// The newlines and indentation between elements are part of what is tested; the two nested
		// attribute elements give the gradient stops at 0 and 1.
		String xml = "<look>\n"
				+ "  <border border-active=\"true\">\n"
				+ "    <border-path>m 0 0 l 1 0 l 1 1 l 0 1 z</border-path>\n"
				+ "    <border-fill>\n"
				+ "      <attribute fill-type=\"linear-gradient\" fill-width=\"3.0\" point1=\"0.0, 0.0\" point2=\"10.0, 10.0\">\n"
				+ "        <attribute gradient-color=\"rgb(255,0,0)\" gradient-position=\"0.0\"/>\n"
				+ "        <attribute gradient-color=\"rgb(0,0,255)\" gradient-position=\"1.0\"/>\n"
				+ "      </attribute>\n"
				+ "    </border-fill>\n"
				+ "  </border>\n"
				+ "</look>\n";
		// The border-fill property holds a Vector of LookBorder.BorderFill entries, one per fill
		// attribute element.
		Vector fills = (Vector) new Look(xml).getProperty("border-fill");
		assertEquals(1, fills.size());
		GradientPaintExt paint = (GradientPaintExt) ((LookBorder.BorderFill) fills.get(0)).fill;
		assertArrayEquals(new Color[] { Color.red, Color.blue }, paint.getColors());
	}
}
