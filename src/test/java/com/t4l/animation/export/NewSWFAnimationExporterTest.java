/*
 * Exports a two-page animation to a Flash movie and checks both outputs. The HTML page is written
 * next to the movie, named after it with .html, and embeds it at the document's 40 by 30 size. The
 * compressed SWF header's frame rectangle must also be 40 by 30, even though the playback size is
 * set to 71 by 53. The playback size is static, so it is reset in a finally block to keep it out
 * of other tests.
 */
package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class NewSWFAnimationExporterTest {

	@Test
	public void theFlashMovieHasTheDocumentSizeAndItsPage() throws Exception {
		VisualTreeAnimation animation = new VisualTreeAnimation(0);
		VisualCanvasGroup root = animation.getVisualRoot();
		root.add(new VisualCanvas(Color.red, 40, 30));
		root.add(new VisualCanvas(Color.blue, 40, 30));
		// createTempFile reserves a unique name; deleting that file and making a directory in its
		// place gives a fresh folder for the movie and its page.
		File dir = File.createTempFile("flash", "");
		dir.delete();
		dir.mkdir();
		File f = new File(dir, "movie.SWF");

		// the program plays its frames at the size of its view; the export keeps the document's
		VisualTreeAnimation.playbackImageSize = new Dimension(71, 53);
		File html;
		try {
			html = new NewSWFAnimationExporter().exportMovie(animation.new ExportableAnimation(), null, null, f,
					new PreferenceManager("test", new Properties()));
		} finally {
			VisualTreeAnimation.playbackImageSize = null;
		}

		assertEquals(new File(dir, "movie.html"), html);
		assertTrue(new String(Files.readAllBytes(html.toPath()), "ISO-8859-1").indexOf("SRC=\"movie.SWF\" WIDTH=\"40\" HEIGHT=\"30\"") > 0);
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		byte[] signature = new byte[8];
		// The first 8 bytes are the uncompressed part of the header (signature, version and file
		// length); a CWS signature means everything after them is zlib-compressed.
		in.readFully(signature);
		assertEquals("CWS", new String(signature, 0, 3, "ISO-8859-1"));
		byte[] rect = new byte[9];
		// The rectangle is the first thing in the compressed body; 9 bytes give 72 bits, room for
		// the 5-bit size plus four fields.
		new DataInputStream(new InflaterInputStream(in)).readFully(rect);
		in.close();
		// the frame rectangle: 5 bits of field size, then xmin, xmax, ymin, ymax in twips
		String bits = new BigInteger(1, rect).toString(2);
		while (bits.length() < 72) bits = "0" + bits;
		int n = Integer.parseInt(bits.substring(0, 5), 2);
		// xmax is the second field, after 5 + n bits; 40 pixels at 20 twips each is 800, and ymax,
		// the fourth field, is 30 * 20 = 600.
		assertEquals(40 * 20, Integer.parseInt(bits.substring(5 + n, 5 + 2 * n), 2));
		assertEquals(30 * 20, Integer.parseInt(bits.substring(5 + 3 * n, 5 + 4 * n), 2));
	}
}
