/*
 * Checks WebSafeFont.getWebSafeFont: a lower-case family name, or one of a font's other names,
 * returns the shared constant, and an unknown name or null returns null.
 */
package com.t4l.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WebSafeFontTest {

	@Test
	public void familiesAndTheirOtherNamesFindTheWebSafeFont() {
		assertSame(WebSafeFont.ARIAL, WebSafeFont.getWebSafeFont("arial"));
		assertSame(WebSafeFont.ARIAL, WebSafeFont.getWebSafeFont("Helvetica"));
		assertEquals("serif", WebSafeFont.getWebSafeFont("Times").getFontType());
		assertEquals("Courier New", WebSafeFont.getWebSafeFont("Courier").getFontFamily());
		assertNull(WebSafeFont.getWebSafeFont("Zapfino"));
		assertNull(WebSafeFont.getWebSafeFont(null));
	}
}
