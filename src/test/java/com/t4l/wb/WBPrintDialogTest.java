package com.t4l.wb;

import static org.junit.Assert.assertEquals;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class WBPrintDialogTest {
	static WebBlenderFrame frame;

	@BeforeClass
	public static void openASite() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				pages.add(new VisualCanvas(Color.white, 400, 300));
				frame = new WebBlenderFrame();
				frame.loadDocument(pages, null);
			}
		});
	}

	@Test
	public void aPageWithClipArtWhollyOffItPrints() throws Exception {
		VisualImage picture = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		picture.setBounds(new Rectangle2D.Double(500, 50, 40, 30));
		VisualGroup clipArt = (VisualGroup) VisualGroup.createGroup(new Object[] { picture });
		clipArt.setClipArt(true);
		frame.getGroup().getCanvas(0).add(clipArt, false);

		BufferedImage sheet = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = sheet.createGraphics();
		new WBPrintDialog.PagePaintable(frame.getDocumentEditor(), 0).paint(g);
		g.dispose();
		assertEquals(0xffffff, sheet.getRGB(200, 150) & 0xffffff);
	}
}
