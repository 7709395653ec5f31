/*
 * Builds a one-page site with a single picture in a WebBlenderFrame on the Swing event thread. It
 * sets the picture's alt text through SetAltTagAction and the frame's action manager, then exports
 * with HTMLWriter to a temporary folder without saving. The test passes when index.html carries an
 * alt attribute with the typed text.
 */
package com.t4l.html.action;

import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** Alt text typed for a picture of a site not yet saved is in the exported page. */
public class SetAltTagActionTest {
	WebBlenderFrame frame;

	@Test
	public void theAltTextIsExportedBeforeTheSiteIsSaved() throws Exception {
		// Loading WebBlender runs its static setup before the frame is built.
		Class.forName("com.t4l.wb.WebBlender");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualImage red = new VisualImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB));
				red.setName("red.png");
				red.setBounds(new Rectangle2D.Double(100, 100, 20, 10));
				VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
				page.add(red, false);
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				pages.add(page);
				frame = new WebBlenderFrame();
				// The document is loaded with null as the second argument, and nothing saves it
				// before the export.
				frame.loadDocument(pages, null);
				try {
					// as Object > Alt tag... performs it
					frame.getActionManager().perform(new SetAltTagAction(frame.getDocumentEditor(), new Object[] { red },
							"A red card with a white disc", new Long(System.currentTimeMillis())));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		File dir = Files.createTempDirectory("alt").toFile();
		// The background page, foreground page and publishing canvases all come from the frame's
		// document; the last argument is null.
		new HTMLWriter(new LocationFolderWriterDestination(new FileLocation(dir))).write(frame.getDocument().getBackgroundPage(),
				frame.getDocument().getForegroundPage(), frame.getPublishingCanvases(), null);
		String html = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "UTF-8");
		// The page text is the failure message, so a miss shows what was written.
		assertTrue(html, html.indexOf("alt=\"A red card with a white disc\"") != -1);
		frame.dispose();
	}
}
