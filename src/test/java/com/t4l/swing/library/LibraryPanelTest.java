package com.t4l.swing.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ResourceLabel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servers.media.MediaFolderServer;

/** The web-site program's Library tab with the media server of this machine. */
public class LibraryPanelTest {
	WebBlenderFrame frame;
	LibraryPanel library;

	static LibraryPanel find(Component c) {
		if (c instanceof LibraryPanel)
			return (LibraryPanel) c;
		Component[] k = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		LibraryPanel found = null;
		for (int a = 0; a < k.length && found == null; a++)
			found = find(k[a]);
		return found;
	}

	static void picture(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	/** Waits until the library lists an entry of that name, and gives its place in the list. */
	int listed(String name) throws Exception {
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			ListModel m = library.getList().getModel();
			for (int a = 0; a < m.getSize(); a++) {
				if (name.equals(((ResourceLabel) m.getElementAt(a)).getText()))
					return a;
			}
		}
		throw new AssertionError("the library lists no " + name);
	}

	/** Waits until the library lists an entry of that name, then opens or adds it as its Add button does. */
	void press(String name) throws Exception {
		final int index = listed(name);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				library.getList().setSelectedIndex(index);
				library.addSticker.doClick();
			}
		});
	}

	/** Opens the program's window with a page; its library lists the iPhoto library of that album data too, if any. */
	void open(final File albumData) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new WebBlenderFrame();
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				pages.add(new VisualCanvas(Color.white, 768, 1024));
				frame.loadDocument(pages, null);
				library = find(frame);
				if (albumData != null)
					library.addSpecialFolder(new IPhotoLibraryObject(library, "iPhoto", albumData), true);
				// the window stays hidden, so the library is updated as the window updates it
				library.update();
			}
		});
	}

	@Test
	public void aSearchFindsAnAlbumsPhotoByItsCaption() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		File folder = Files.createTempDirectory("iphoto").toFile();
		File photo = new File(folder, "IMG_0001.png");
		picture(photo, 40, 30);
		File albumData = new File(folder, "AlbumData.xml");
		Files.write(albumData.toPath(), ("<plist><dict><key>Master Image List</key><dict><key>1</key><dict><key>ImagePath</key><string>" + photo
			+ "</string><key>Caption</key><string>Beach day</string></dict></dict><key>List of Albums</key><array><dict><key>AlbumName</key>"
			+ "<string>Holiday</string><key>KeyList</key><array><string>1</string></array></dict></array></dict></plist>").getBytes("UTF-8"));
		open(albumData);
		listed("iPhoto");
		// the search field takes text again once the list is loaded
		for (int i = 0; i < 100 && !library.searchField.isEnabled(); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				library.searchField.setText("beach");
				library.searchButton.doClick();
			}
		});
		listed("Beach day");
	}

	@Test
	public void theServersCategoriesAreListedAndTheirPicturesAddedToThePage() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		File media = Files.createTempDirectory("media").toFile();
		picture(new File(media, "library/Animals/tiger.png"), 120, 90);
		HttpServer server = MediaFolderServer.start("0", media);
		PreferenceManager.roaming.setString(MediaServer.URL_KEY, "http://localhost:" + server.getAddress().getPort() + "/media");
		MediaServer.reset();
		try {
			// the library as an earlier start found it, before the server had its birds
			MediaServer.parseURL(new URL(MediaServer.getQueryBase("library")), null, null);
			picture(new File(media, "library/Birds/robin.png"), 80, 60);
			open(null);
			press("Birds");
			press("robin");
			for (int i = 0; i < 100 && frame.getGroup().getCanvas(0).getChildCount() == 0; i++)
				Thread.sleep(100);
		} finally {
			server.stop(0);
			PreferenceManager.roaming.setString(MediaServer.URL_KEY, null);
			MediaServer.reset();
		}
		VisualCanvas page = frame.getGroup().getCanvas(0);
		assertEquals(1, page.getChildCount());
		assertTrue(page.getChildAt(0) instanceof VisualImage);
		assertEquals("robin", ((VisualImage) page.getChildAt(0)).getName());
	}
}
