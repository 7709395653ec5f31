package com.t4l.raster.looks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class LookTest {

	@Test
	public void aLookReadsBackWhatItWrites() {
		Look look = new Look();
		look.setProperty("brightness", new Double(0.5));
		look.setProperty("edge", "bevel");
		look.setProperty("bevel-amount", new Double(4));
		Look read = new Look(look.getXML());
		assertTrue(read.isEquivalentTo(look));
		assertEquals(new Double(4), read.getProperty("bevel-amount"));
	}

	@Test
	public void aNewLookChangesNothing() {
		assertFalse(new Look().isUsed(new Rectangle2D.Double(0, 0, 10, 10)));
	}
}
