package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualAnimationMemberTest;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A GIF animation added to a page leaves no progress window, and goes to the web site as its own file, at its place and size. */
public class GIFAnimationExportTest {

	@Test
	public void aSiteShowsAGIFAnimationAsItsFile() throws Exception {
		final VisualAnimationMemberTest animation = new VisualAnimationMemberTest();
		animation.openAnimation();
		WebBlenderFrame frame = animation.frame;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualAnimationMemberTest.find(animation.frame.getGroup()).setBounds(new Rectangle2D.Double(100, 200, 60, 40));
			}
		});
		File site = new File(animation.gif.getParentFile(), "site");
		new HTMLWriter(new LocationFolderWriterDestination(new FileLocation(site))).write(frame.doc.getBackgroundPage(),
				frame.doc.getForegroundPage(), frame.getPublishingCanvases(), null);
		String html = WebBlenderFrameTest.read(new FileInputStream(new File(site, "index.html")));
		assertTrue(html, html.indexOf("left:100px; top:200px; width:60px; height:40px;") != -1
				&& html.indexOf("src=\"images/blue.gif\"") != -1);
		assertEquals(animation.gif.length(), new File(site, "images/blue.gif").length());
		frame.dispose();
	}

	@Test
	public void aGIFAddedAsTheLibraryAddsItLeavesNoReadingWindow() throws Exception {
		VisualAnimationMemberTest animation = new VisualAnimationMemberTest();
		animation.openAnimation();
		// what a double-click in the Library and Insert > Add picture or movie do
		animation.frame.libraryPanel.fileSelected("blue", animation.gif, null);
		VisualCanvas page = animation.frame.getGroup().getCanvas(0);
		for (int i = 0; i < 50 && page.getChildCount() < 2; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		assertEquals(2, page.getChildCount());
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			assertFalse(w[i].isShowing() && w[i] instanceof Dialog && "Reading File".equals(((Dialog) w[i]).getTitle()));
		// left open: closing the last window once a dialog has shown quits the program
	}
}
