/*
 * Serves a temporary folder through MediaFolderServer and opens a WebBlenderFrame with one blank
 * page on the event thread. A URLTransferable for the served PNG is decoded with the frame's
 * preferred clipboard types and dropped on the preview. The drop must give one VisualImage as wide
 * as the 120-pixel picture. The server and the frame are shut down in finally.
 */
package com.t4l.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.WebBlenderPreview;

import java.awt.Color;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servers.media.MediaFolderServer;

/** A media-server item dragged from the Library is dropped on a web page as a picture. */
public class URLTransferableDropTest {
	/**
	 * Set on the event thread inside invokeAndWait and read afterwards on the test thread.
	 */
	WebBlenderFrame frame;

	@Test
	public void aServerPictureDroppedOnAPageIsAdded() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		File media = Files.createTempDirectory("media").toFile();
		new File(media, "library/Animals").mkdirs();
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", new File(media, "library/Animals/tiger.png"));
		// The port actually used is read later from the server's address, not taken from this
		// argument.
		HttpServer server = MediaFolderServer.start("0", media);
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame = new WebBlenderFrame();
					VisualCanvasGroup pages = new VisualCanvasGroup(true);
					pages.add(new VisualCanvas(Color.white, 768, 1024));
					frame.loadDocument(pages, null);
				}
			});
			// what the Library hands the drag for a server item, read as the page's drop reads it
			URL tiger = new URL("http://localhost:" + server.getAddress().getPort() + "/files/library/Animals/tiger.png");
			Object dropped = ClipboardManager.decodeTransferable(new URLTransferable(tiger, null), frame.getPreferredClipboardTypes());
			// decodeTransferable returns a List here; its items are dropped as a copy at 100, 100,
			// and each dropped item comes back as a VisualMember.
			VisualMember[] m = ((WebBlenderPreview) frame.getPreview()).dropAtPoint(((List) dropped).toArray(), new Point(100, 100), DnDConstants.ACTION_COPY, null);
			assertEquals(1, m.length);
			assertTrue(m[0] instanceof VisualImage);
			assertEquals(120, (int) m[0].getBounds(false, false).getWidth());
		} finally {
			server.stop(0);
			frame.dispose();
		}
	}
}
