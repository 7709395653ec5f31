/*
 * Tests SetBulletsAction on a text box outside any window, running the action directly with a
 * fresh SimpleDocumentEditor each time. One test counts strongly red pixels on a painted page
 * before and after plain and then numbered bullets. The other exports a one-page site to HTML
 * after each bullet type and inspects the list markup.
 */
package com.t4l.wb.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLWriter;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

import org.junit.Test;

public class SetBulletsActionTest {

	/** The red pixels of the page. */
	static int red(VisualCanvas page) {
		// Paints the page at its own size and counts pixels with red above 200 and green below
		// 100, so the white background is not counted and the count rises only when more red is
		// drawn.
		BufferedImage bi = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
		page.paint(bi);
		int n = 0;
		for (int x = 0; x < bi.getWidth(); x++)
			for (int y = 0; y < bi.getHeight(); y++)
				if (new Color(bi.getRGB(x, y)).getRed() > 200 && new Color(bi.getRGB(x, y)).getGreen() < 100) n++;
		return n;
	}

	/** Bullets, as the Bullets box of the options gives them: the text keeps its style and gains a bullet, and numbers. */
	@Test
	public void aTextBoxGivenBulletsKeepsItsStyleAndDrawsThem() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		VisualCanvas page = new VisualCanvas(Color.white, 300, 100);
		VisualTextBox box = new VisualTextBox("Third box", false);
		page.add(box, false);
		box.setBounds(new Rectangle2D.Double(10, 10, 280, 80));
		SimpleAttributeSet style = new SimpleAttributeSet();
		style.addAttribute(BasicElement.FontFamily, "Serif");
		style.addAttribute(BasicElement.FontSize, new Float(30));
		style.addAttribute(BasicElement.Bold, Boolean.TRUE);
		style.addAttribute(BasicElement.Foreground, Color.red);
		box.setAttributes(style);
		// This is the baseline before bullets: the first bullet pass must add red pixels, and
		// numbering must add more still.
		int plain = red(page);

		new SetBulletsAction(new SimpleDocumentEditor(), new DocumentNode[] { box }, BasicElement.BULLET_TYPE_PLAIN).doAction();
		// The attributes at offset 0 must still carry every style value set above.
		AttributeSet a = box.getTextBox().getAttributes(0);
		assertEquals("Serif", a.getAttribute(BasicElement.FontFamily));
		assertEquals(30, ((Number) a.getAttribute(BasicElement.FontSize)).intValue());
		assertEquals(Boolean.TRUE, a.getAttribute(BasicElement.Bold));
		assertEquals(Color.red, a.getAttribute(BasicElement.Foreground));
		int bulleted = red(page);
		assertTrue(bulleted > plain);

		new SetBulletsAction(new SimpleDocumentEditor(), new DocumentNode[] { box }, BasicElement.BULLET_TYPE_NUMBER).doAction();
		assertTrue(red(page) > bulleted);
	}

	/** The exported site writes bulleted paragraphs as the items of a list, numbered ones of a numbered list. */
	@Test
	public void theSiteWritesBulletedParagraphsAsListItems() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		VisualCanvas page = new VisualCanvas(Color.white, 300, 200);
		// The page sits in a canvas group before export, as a site's pages do.
		new VisualCanvasGroup(true).add(page);
		VisualTextBox box = new VisualTextBox("One\nTwo\nThree", false);
		page.add(box, false);
		box.setBounds(new Rectangle2D.Double(10, 10, 280, 180));
		Object[] types = { BasicElement.BULLET_TYPE_PLAIN, BasicElement.BULLET_TYPE_NUMBER };
		String[] lists = { "<ul><li>", "<ol><li>" };
		for (int i = 0; i < 2; i++) {
			// Each pass applies its type to the same box, so the second pass turns the plain
			// bullets into numbers and exports into a fresh temporary folder.
			new SetBulletsAction(new SimpleDocumentEditor(), new DocumentNode[] { box }, types[i]).doAction();
			File dir = Files.createTempDirectory("bullets").toFile();
			new HTMLWriter(new LocationFolderWriterDestination(new FileLocation(dir))).write(null, null, new VisualCanvas[] { page }, null);
			String html = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "ISO-8859-1");
			// Three lines give three items: splitting on <li> yields the text before the first
			// item plus one piece per item, so 4 pieces means exactly three <li> tags.
			assertTrue(html, html.indexOf(lists[i]) != -1 && html.split("<li>").length == 4);
		}
	}
}
