/*
 * Checks Reflection's helpers: create picks a constructor matching the arguments' runtime types
 * and yields null for no match or an unknown class, nameStaticField gives a constant's field name
 * or else the number as text, and getUniqueInt returns a value above the class's static ints.
 */
package com.t4l.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ReflectionTest {
	/**
	 * getUniqueInt must land above both constants, and 99 matches neither, so it is named by its
	 * digits.
	 */
	public static final int FIRST = 3, SECOND = 7;

	@Test
	public void createMatchesConstructorsByArgumentTypes() {
		Dimension d = (Dimension)Reflection.create("java.awt.Dimension", new Object[] { new Integer(4), new Integer(5) });
		assertEquals(new Dimension(4, 5), d);
		assertNull(Reflection.create("java.awt.Dimension", new Object[] { "four" }));
		assertNull(Reflection.create("no.such.Class", null));
	}

	@Test
	public void constantsAreNamedAndUniqueIntsAvoidThem() {
		assertEquals("TYPE_INT_ARGB", Reflection.nameStaticField(BufferedImage.class, new Integer(BufferedImage.TYPE_INT_ARGB)));
		assertEquals("99", Reflection.nameStaticField(ReflectionTest.class, new Integer(99)));
		assertTrue(Reflection.getUniqueInt(ReflectionTest.class) > SECOND);
	}
}
