package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A GIF animation on a page goes to the web site as its own file, at its place and size. */
public class GIFAnimationExportTest {
	WebBlenderFrame frame;

	@Test
	public void aSiteShowsAGIFAnimationAsItsFile() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		File dir = WebBlenderFrameTest.folder("wbgif");
		final File gif = new File(dir, "Blue.gif");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "gif", gif);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					VisualAnimationMember m = VisualAnimationMember.createMember(gif, null, null);
					m.setBounds(new Rectangle2D.Double(100, 200, 60, 40));
					VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
					page.add(m, false);
					VisualCanvasGroup pages = new VisualCanvasGroup(true);
					pages.add(page);
					frame = new WebBlenderFrame();
					frame.loadDocument(pages, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		File site = new File(dir, "site");
		new HTMLWriter(new LocationFolderWriterDestination(new FileLocation(site))).write(frame.doc.getBackgroundPage(),
				frame.doc.getForegroundPage(), frame.getPublishingCanvases(), null);
		String html = WebBlenderFrameTest.read(new FileInputStream(new File(site, "index.html")));
		assertTrue(html, html.indexOf("left:100px; top:200px; width:60px; height:40px;") != -1
				&& html.indexOf("src=\"images/blue.gif\"") != -1);
		assertEquals(gif.length(), new File(site, "images/blue.gif").length());
		frame.dispose();
	}
}
