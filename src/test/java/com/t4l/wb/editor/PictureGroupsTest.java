/*
 * Loads one three-page document into a WebBlenderFrame, turns a red picture and a text box into a
 * button through WBButtonCreateEditor, and links that button to the last page. The tests then use
 * the colour-filter editor, saving and reparsing, HTML export, and cropping followed by grouping.
 * The edit helper runs a job on the event thread and polls until the frame's action manager has no
 * pending actions. It then runs an empty job so that event-thread work queued by those actions has
 * finished. All tests share the static frame and nodes, so a change made by one is visible to the
 * others.
 */
package com.t4l.wb.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.editor.GroupingEditor;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLWriter;
import com.t4l.html.Hyperlink;
import com.t4l.job.JobManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Groups of pictures in the web-site program, made by its editors: a button of a picture and a text
 * box linking to the last page, and a cropped picture grouped with another picture.
 */
public class PictureGroupsTest {
	static WebBlenderFrame frame;
	static VisualCanvas page;
	static VisualGroup button;
	static VisualImage picture, cropped, other;
	static VisualScrollPane text;

	/**
	 * The image and its bounds are both 200 by 150, so the picture is drawn unscaled at (x, y).
	 */
	static VisualImage picture(VisualCanvas c, int rgb, double x, double y) {
		BufferedImage bi = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 200; i++)
			for (int j = 0; j < 150; j++)
				bi.setRGB(i, j, rgb);
		VisualImage vi = new VisualImage(bi, false);
		c.add(vi, false);
		vi.setBounds(new Rectangle2D.Double(x, y, 200, 150));
		return vi;
	}

	static void edit(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		while (frame.getActionManager().getPendingActionCount() > 0) Thread.sleep(20);
		// An empty job returns only after the event-thread work queued ahead of it has run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	static void select(DocumentNode[] nodes) {
		frame.getSelectionModel().setSelection(nodes);
	}

	@BeforeClass
	public static void makeAButtonAndAGroup() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		edit(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				page = new VisualCanvas(Color.white, 768, 1024);
				pages.add(page);
				pages.add(new VisualCanvas(Color.white, 768, 1024));
				pages.add(new VisualCanvas(Color.white, 768, 1024));
				picture = picture(page, 0xff0000, 100, 100);
				text = VisualScrollPane.create(new VisualTextBox("Go to page two", false), false, false, null);
				text.setBounds(new Rectangle2D.Double(100, 260, 200, 50));
				page.add(text, false);
				cropped = picture(page, 0x0000ff, 100, 500);
				other = picture(page, 0x00ff00, 400, 500);
				frame = new WebBlenderFrame();
				frame.loadDocument(pages, null);
				frame.pack();
			}
		});
		edit(new Runnable() {
			public void run() {
				select(new DocumentNode[] { picture, text });
				// With picture and text selected, clicking the editor's create button groups them;
				// the new group becomes the picture's parent.
				new WBButtonCreateEditor(frame, false).createButton.doClick();
			}
		});
		// Read on the test thread after edit has flushed pending work, so the button group already
		// exists.
		button = (VisualGroup) picture.getParent();
		button.setLink(new Hyperlink(Hyperlink.LINK_LAST));
	}

	@Test
	public void theButtonsStatesStayOnOnceTicked() throws Exception {
		final WBColorFilterEditor editor = new WBColorFilterEditor(frame);
		edit(new Runnable() {
			public void run() {
				select(new DocumentNode[] { button });
				editor.detailedPanel.buttonStates.doClick();
			}
		});
		assertTrue(editor.detailedPanel.buttonStates.isSelected());
		assertTrue(editor.detailedPanel.rolloverButton.isEnabled());
	}

	@Test(timeout = 60000)
	public void theButtonReopensWithItsPictureAndText() throws Exception {
		while (JobManager.background.isActive()) Thread.sleep(20);
		File file = File.createTempFile("button", ".s3s");
		FileDocumentEditor docEditor = (FileDocumentEditor) frame.getDocumentEditor();
		docEditor.setSavedFile(file);
		assertTrue(docEditor.save());
		File copy = File.createTempFile("copy", ".s3s");
		Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// parse returns the document tree read from the copy, which is inspected directly.
		VisualCanvasGroup opened = (VisualCanvasGroup) frame.parse(copy, null, false);
		// The first child of the first page must be the button group, holding two members, with
		// the text box second and keeping its ID.
		DocumentNode group = opened.getCanvas(0).getChildAt(0);
		assertEquals(2, group.getChildCount());
		assertEquals(text.getID(), group.getChildAt(1).getID());
	}

	@Test
	public void theExportedButtonLinksToTheLastPage() throws Exception {
		File dir = Files.createTempDirectory("site").toFile();
		new HTMLWriter(new LocationFolderWriterDestination(new FileLocation(dir))).write(
				frame.getDocument().getBackgroundPage(), frame.getDocument().getForegroundPage(), frame.getPublishingCanvases(), null);
		String index = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "ISO-8859-1");
		assertTrue(index, index.matches("(?s).*<a href=\"page3.html\"[^>]*><img id=\"image." + picture.getID() + "\".*"));
		assertTrue(index, index.matches("(?s).*<a href=\"page3.html\"[^>]*>[^<]*two</a>.*"));
	}

	@Test
	public void aCroppedPictureStaysInItsGroup() throws Exception {
		edit(new Runnable() {
			public void run() {
				select(new DocumentNode[] { cropped });
				new WBCropImageEditor(frame).setDefaultCropping();
			}
		});
		edit(new Runnable() {
			public void run() {
				select(new DocumentNode[] { cropped, other });
				new GroupingEditor(frame, false).group(false);
			}
		});
		// The group's left edge of 140 comes from the cropped picture, which started at x 100, so
		// default cropping moved its left edge in by 40. The right edge of 600 is the other
		// picture's 400 + 200, and the tolerance is 1 unit.
		Rectangle2D r = ((VisualMember) cropped.getParent()).getBounds();
		assertEquals(140, r.getX(), 1);
		assertEquals(600, r.getMaxX(), 1);
	}
}
