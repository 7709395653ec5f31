/*
 * Feeds null, empty, well-shaped and malformed codes to the registration checks and expects every
 * one of them to be rejected.
 */
package com.t4l.registrar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CodeTest {
	@Test
	public void noCodeIsAccepted() {
		String[] codes = { null, "", "ABCDEF-GHIJKL-MNOPQR", "ABCMEF-GHIJKL-MNOPQR", "share-3" };
		for (int i = 0; i < codes.length; i++) {
			// A non-null result from checkCode marks the code as refused.
			assertNotNull(Code.checkCode("Share", 3, codes[i]));
			assertFalse(Code.isUpgradeCode(codes[i]));
			assertFalse(Code.isOldCode(codes[i], 10));
		}
	}
}
