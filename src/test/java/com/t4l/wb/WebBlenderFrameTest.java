/*
 * Opens one WebBlenderFrame on a two-page site in @BeforeClass and shares it with every test,
 * which then exercise new and close project, image, HTML and PDF export, opening a template from a
 * local media server, and FTP publishing. Export output goes to fresh temp folders whose names end
 * in System.nanoTime(), so leftovers from earlier runs are never read. Tests that need a dialog
 * open it with invokeLater and then poll Window.getWindows from the test thread, pressing its
 * buttons through press and find. Tests that add to the shared site or change its first page undo
 * that in finally blocks so the others see the site as built.
 */
package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.t4l.awt.action.SetFillAction;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.export.LocationFileWriterDestination;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLWriter;
import com.t4l.export.pdf.PDFWriter;
import com.t4l.html.Hyperlink;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.ftp.FTPLocationTest;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.T4LOpenLocationPane;
import com.t4l.swing.library.MediaServer;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servers.media.MediaFolderServer;

/**
 * The jobs of the web-site program's window, on a two-page site: page 1 holds a text box linking
 * to the next page, page 2 a text box linking back.
 */
public class WebBlenderFrameTest {
	/**
	 * Frame built once in openATwoPageSite and used by most tests below.
	 */
	static WebBlenderFrame frame;

	@BeforeClass
	public static void openATwoPageSite() throws Exception {
		// Loads and initializes WebBlender, running its static setup before any frame is made.
		Class.forName("com.t4l.wb.WebBlender");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new WebBlenderFrame();
				frame.loadDocument(site(), null);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Builds fresh nodes on each call, so several frames can each load their own copy; page one
	 * links to LINK_NEXT and page two to LINK_PREVIOUS.
	 */
	static VisualCanvasGroup site() {
		VisualCanvasGroup pages = new VisualCanvasGroup(true);
		pages.add(page("Welcome to page one", Hyperlink.LINK_NEXT));
		pages.add(page("Back from page two", Hyperlink.LINK_PREVIOUS));
		return pages;
	}

	/** A page with a text box that links on, which goes in as a scroll pane as the frame adds it. */
	static VisualCanvas page(String text, Object link) {
		// 768 by 1024 is the size the image export tests expect for each exported picture.
		VisualCanvas c = new VisualCanvas(Color.white, 768, 1024);
		VisualTextBox box = new VisualTextBox(text, false);
		box.setLink(new Hyperlink(link));
		// The text box sits in a scroll pane with bounds (50, 50, 400, 100), and the scroll pane
		// is the page's first child.
		VisualScrollPane pane = VisualScrollPane.create(box, false, false, null);
		pane.setBounds(new Rectangle2D.Double(50, 50, 400, 100));
		c.add(pane, false);
		return c;
	}

	static File folder(String name) {
		// The nanoTime suffix gives each call its own folder; the result of mkdirs is ignored.
		File dir = new File(System.getProperty("java.io.tmpdir"), name + System.nanoTime());
		dir.mkdirs();
		return dir;
	}

	static String read(InputStream in) {
		// The "\A" delimiter makes the whole stream a single token, and an empty stream gives ""
		// instead of an exception; closing the Scanner also closes the stream.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		s.close();
		return text;
	}

	/** Writes the site as the frame publishes it, to a folder or (through a zip) to a file. */
	static void exportHTML(IOLocation loc) throws Exception {
		// Writes the background page, the foreground page and the frame's publishing canvases, in
		// that order, to the location through a folder destination.
		HTMLWriter writer = new HTMLWriter(new LocationFolderWriterDestination(loc));
		writer.write(frame.doc.getBackgroundPage(), frame.doc.getForegroundPage(), frame.getPublishingCanvases(), null);
	}

	/** Clicks the button of that text in the dialog of that title, once the dialog shows. */
	static void press(String title, String button) throws Exception {
		// Polls up to 200 times, 100 ms apart, about 20 seconds in all, for a showing dialog with
		// that title.
		for (int i = 0; i < 200; i++) {
			Window[] w = Window.getWindows();
			for (int a = 0; a < w.length; a++) {
				if (w[a].isShowing() && w[a] instanceof Dialog && title.equals(((Dialog) w[a]).getTitle())) {
					final AbstractButton b = find(w[a], button);
					// The click runs later on the event thread and this method returns without
					// waiting for it; a missing button gives a null b and fails inside the
					// runnable.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							b.doClick();
						}
					});
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog \"" + title + "\"");
	}

	/**
	 * Depth-first search that returns the first button with exactly that text in component order,
	 * or null if none.
	 */
	static AbstractButton find(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		if (c instanceof Container) {
			Component[] k = ((Container) c).getComponents();
			for (int a = 0; a < k.length; a++) {
				AbstractButton b = find(k[a], text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** The open dialog's pane inside that component, if it holds one. */
	static T4LOpenLocationPane pane(Component c) {
		// Depth-first like find, but stops its loop as soon as a child yields a pane.
		if (c instanceof T4LOpenLocationPane)
			return (T4LOpenLocationPane) c;
		Component[] k = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		T4LOpenLocationPane found = null;
		for (int a = 0; a < k.length && found == null; a++)
			found = pane(k[a]);
		return found;
	}

	@Test
	public void newProjectOpensAnotherWindowEachTime() throws Exception {
		// Counts the frame windows before, so each newProject call must add exactly one.
		int before = WebBlenderFrame.count();
		for (int i = 0; i < 3; i++) {
			Thread.sleep(900); // the window takes one dialog-opening action at a time
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.actions.newProject.actionPerformed(new ActionEvent(frame.actions.newProject, 0, null));
				}
			});
		}
		assertEquals(before + 3, WebBlenderFrame.count());
	}

	@Test
	public void closeProjectLeavesNoPageAndNothingToCutCopyOrDelete() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WebBlenderFrame f = new WebBlenderFrame();
				f.loadDocument(site(), null);
				// After closing, the canvas panel shows no canvas and none of cut, copy and delete
				// stays enabled.
				f.closeProject();
				assertEquals(null, f.getVisualCanvasPanel().getCanvas());
				assertFalse(f.actions.cut.isEnabled() || f.actions.copy.isEnabled() || f.actions.delete.isEnabled());
				f.dispose();
			}
		});
	}

	@Test
	public void exportAsImagesWritesOneFilePerPageAtThePageSize() throws Exception {
		File dir = folder("wbimages");
		// Stored under the dialog's key plus ".location", so the save dialog starts in the new
		// temp folder.
		PreferenceManager.roaming.setFile("publishDialog.type.location", dir);
		// Shown later on the event thread so this thread can go on to find the dialog and press
		// Save.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ImageSaveLocationPane pane = new ImageSaveLocationPane(frame, frame.getDocumentEditor());
				pane.setSaveName("site");
				pane.showDialog("publishDialog.type");
			}
		});
		press("Image export", "Save");
		// Waits up to 10 seconds for the second page's file to get content, then 500 ms more for
		// the writing to end.
		File two = new File(dir, "site 2.jpg");
		for (int i = 0; i < 100 && two.length() == 0; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		String[] names = dir.list();
		Arrays.sort(names);
		// Sorted because File.list gives no fixed order; two pages give exactly "site 1.jpg" and
		// "site 2.jpg".
		assertEquals(Arrays.asList("site 1.jpg", "site 2.jpg"), Arrays.asList(names));
		BufferedImage image = ImageIO.read(two);
		assertEquals(768, image.getWidth());
		assertEquals(1024, image.getHeight());
	}

	static String text(String html) {
		// Removes everything from "<" to the next ">", leaving entities as they are.
		return html.replaceAll("<[^>]*>", "");
	}

	@Test
	public void aSiteExportsToAFolderWithItsPagesLinked() throws Exception {
		File dir = folder("wbsite");
		// Adds a 40 by 30 picture to page one for this export only; the finally block takes it off
		// again.
		VisualImage picture = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		picture.setBounds(new Rectangle2D.Double(300, 500, 40, 30));
		frame.getGroup().getCanvas(0).add(picture, false);
		try {
			exportHTML(new FileLocation(dir));
		} finally {
			picture.removeFromParent();
		}
		// Page one is written as index.html and page two as page2.html.
		String one = read(new FileInputStream(new File(dir, "index.html")));
		String two = read(new FileInputStream(new File(dir, "page2.html")));
		// with spell checking on, each word may stand in a span of its own
		assertTrue(one, one.indexOf("href=\"page2.html\" id=") != -1 && text(one).indexOf("Welcome to page one") != -1);
		assertTrue(two, two.indexOf("href=\"index.html\" id=") != -1 && text(two).indexOf("Back from page two") != -1);
		// the picture is written and shown
		assertTrue(one, one.indexOf("<img") != -1);
		// The one picture gives exactly one file in the images folder.
		assertEquals(1, new File(dir, "images").list().length);
		// the style sheet's colours are CSS colours
		assertTrue(one, one.indexOf("color:#000000;") != -1);
		// (?s) lets "." cross line breaks; the match fails if any "color:" is followed directly by
		// a digit or capital letter, meaning a colour written without "#".
		assertFalse(one, one.matches("(?s).*color:[0-9A-F].*"));
	}

	@Test
	public void aPageBackgroundPictureIsExportedAsItsFile() throws Exception {
		// A 40 by 30 PNG in its own temp folder, used as the page's texture fill.
		File png = new File(folder("wbfill"), "sky.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		VisualCanvas page = frame.getGroup().getCanvas(0);
		// The old fill and its active flag are kept so the finally block can put them back.
		Paint oldFill = page.getFill();
		boolean oldActive = page.isFillActive();
		page.setFill(SetFillAction.getTexturePaint(png, oldFill, page.getBounds(), frame, true, page.getWidth(), page.getHeight()));
		page.setFillActive(true);
		File dir = folder("wbsite");
		try {
			exportHTML(new FileLocation(dir));
		} finally {
			page.setFill(oldFill);
			page.setFillActive(oldActive);
		}
		String[] images = new File(dir, "images").list();
		// The background picture gives exactly one file in the images folder.
		assertEquals(1, images.length);
		// the picture's file is copied as it is, once
		assertTrue(Arrays.equals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(dir, "images/" + images[0]).toPath())));
	}

	@Test
	public void aTemplateOnTheMediaServerOpensAsANewDocument() throws Exception {
		// The media folder gets a templates subfolder that the server offers.
		File media = folder("wbmedia");
		new File(media, "templates").mkdir();
		// the site, written as the window writes its template
		new XMLZipWriter(new File(media, "templates/Trip.s3t"), new XMLDocumentWrapper(frame.doc.getRoot(), "Trip.s3t", "")).run();
		HttpServer server = MediaFolderServer.start("0", media);
		// The URL takes the port the started server reports.
		PreferenceManager.roaming.setString(MediaServer.URL_KEY, "http://localhost:" + server.getAddress().getPort() + "/media");
		// One-element array so the anonymous runnables can store and share the new frame.
		final WebBlenderFrame[] f = new WebBlenderFrame[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					f[0] = new WebBlenderFrame();
					f[0].pack();
					f[0].setVisible(true); // a window opens the documents given it once it shows
				}
			});
			// open is posted with invokeLater, so this thread is free to find the open dialog.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					f[0].open();
				}
			});
			// the user picks the template in the sidebar's "Share templates", where it is listed by name
			IOLocation trip = new MediaServerLocation("Share templates").getChild("Trip");
			T4LOpenLocationPane pane = null;
			// Polls up to 100 times, sleeping 100 ms in the loop's update step, for a showing
			// window holding an open pane; if none turns up, pane stays null and the next line
			// throws.
			for (int i = 0; i < 100 && pane == null; i++, Thread.sleep(100)) {
				Window[] w = Window.getWindows();
				for (int a = 0; a < w.length; a++)
					if (w[a].isShowing() && pane == null)
						pane = pane(w[a]);
			}
			pane.getSelectionModel().setSelection(new IOLocation[] { trip });
			press("Open", "Open");
			// Waits up to 10 seconds for the template's two pages to load into the new frame.
			for (int i = 0; i < 100 && f[0].getGroup().getCanvasCount() != 2; i++)
				Thread.sleep(100);
		} finally {
			// The server and the URL preference are reset even when a step above fails.
			server.stop(0);
			PreferenceManager.roaming.setString(MediaServer.URL_KEY, null);
		}
		assertEquals(2, f[0].getGroup().getCanvasCount());
		VisualScrollPane box = (VisualScrollPane) f[0].getGroup().getCanvas(0).getChildAt(0);
		assertEquals("Welcome to page one", ((VisualTextBox) box.getChildAt(0)).getText());
		// No saved file means the template opened as a new document, not as the template file.
		assertEquals(null, f[0].fileDocumentEditor.getSavedFile());
		f[0].dispose();
	}

	@Test
	public void aSitePublishedByFTPToAStartPathFromTheTopEqualsAFolderExport() throws Exception {
		File home = folder("wbftp");
		new File(home, "www").mkdir();
		// Opening a socket on port 0 gets a free port, which is then closed and handed to the FTP
		// server; another process could take it in between.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		FtpServer server = FTPLocationTest.startServer(home, port);
		try {
			IOLocation www = FTPLocationTest.www(port);
			assertTrue(www.getPath(), www.getPath().endsWith("/www"));
			// The same site goes to the FTP path first and to a local folder below, so the two
			// outputs can be compared.
			exportHTML(www);
		} finally {
			server.stop();
		}
		File dir = folder("wbsite");
		exportHTML(new FileLocation(dir));
		// The compared files are the two pages and the shared script.
		String[] files = { "index.html", "page2.html", "scripts/javascript.js" };
		for (int i = 0; i < files.length; i++) {
			assertEquals(read(new FileInputStream(new File(dir, files[i]))),
					read(new FileInputStream(new File(home, "www/" + files[i]))));
		}
	}

	@Test
	public void aPDFExportHasOnePagePerPageWithItsText() throws Exception {
		File pdf = new File(folder("wbpdf"), "site.pdf");
		// Same arguments as exportHTML, written through a single-file destination.
		new PDFWriter(new LocationFileWriterDestination(new FileLocation(pdf))).write(frame.doc.getBackgroundPage(),
				frame.doc.getForegroundPage(), frame.getPublishingCanvases(), null);
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(2, reader.getNumberOfPages());
		PdfTextExtractor text = new PdfTextExtractor(reader);
		// PdfTextExtractor numbers pages from 1.
		assertTrue(text.getTextFromPage(1).indexOf("Welcome to page one") != -1);
		assertTrue(text.getTextFromPage(2).indexOf("Back from page two") != -1);
		reader.close();
	}
}
