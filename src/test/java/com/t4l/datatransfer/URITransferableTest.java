/*
 * Checks that a URITransferable for a web address offers the flavor that matches its file
 * extension, here image/png for a .png name.
 */
package com.t4l.datatransfer;

import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.net.URI;

import org.junit.Test;

public class URITransferableTest {

	@Test
	public void aWebAddressTakesItsTypeFromItsName() throws Exception {
		// Loading WebBlender runs its static initializer before the transferable is built.
		Class.forName("com.t4l.wb.WebBlender");
		URITransferable t = new URITransferable(new URI("http://localhost/library/tiger.png"), null);
		assertTrue(t.isDataFlavorSupported(new DataFlavor("image/png")));
	}
}
