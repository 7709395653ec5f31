/*
 * Runs a local media folder server on a temporary folder and checks the library client against it:
 * listing and searching the served items, having no server when no address is set, and which files
 * get a media path. Each test starts its own server beforehand and stops it afterward. Both steps
 * store or clear the server address in roaming preferences and then call MediaServer.reset.
 * Preferences are initialized once for the class, before any of that runs.
 */
package com.t4l.swing.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servers.media.MediaFolderServer;

public class MediaServerTest {
	HttpServer server;

	@BeforeClass
	public static void preferences() {
		// Runs once before the per-test setup, which writes to PreferenceManager.roaming and so
		// needs preferences ready.
		PreferenceManager.initialize("MediaServerTest.pref", "sysclock.cfg");
	}

	/** The media server on this machine, serving a library with a category and two pictures. */
	@Before
	public void startServer() throws Exception {
		File folder = Files.createTempDirectory("media").toFile();
		// The library folder gets one subfolder and two pictures, so a listing should hold three
		// items: the Animals category and the Cat and Cats pictures.
		new File(folder, "library/Animals").mkdirs();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "library/Cat.png"));
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "library/Cats.png"));
		// Port "0" lets the system pick a free port, so the next line reads the real port back
		// from the server's address.
		server = MediaFolderServer.start("0", folder);
		PreferenceManager.roaming.setString(MediaServer.URL_KEY, "http://localhost:" + server.getAddress().getPort() + "/media");
		// Reset follows the new address, just as stopServer resets again after clearing it, so the
		// MediaServer calls in each test see only that test's server.
		MediaServer.reset();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Clearing the address keeps this server's address out of the next test's preferences.
		PreferenceManager.roaming.setString(MediaServer.URL_KEY, null);
		MediaServer.reset();
	}

	@Test
	public void theLibraryListsAndSearchesTheServersItems() throws Exception {
		assertTrue(MediaServer.isAvailable());
		assertTrue(MediaServer.isTested());
		MediaServerLibraryObject library = new MediaServerLibraryObject(null, new URL(MediaServer.getQueryBase("library")));
		ResourceObject[] items = library.listChildren(null, null);
		// The category comes first, followed by the two pictures.
		assertEquals(3, items.length);
		assertTrue(items[0].isResourceContainer());
		assertEquals("Animals", ((ExtendedURL) items[0].getObject()).get("category_name"));
		assertEquals(library, items[0].getParentObject());
		assertFalse(items[1].isResourceContainer());
		assertEquals(4, ImageIO.read(((ExtendedURL) items[1].getObject()).getURL()).getWidth());
		// With the fourth argument false, "cat" matches both Cat and Cats. With it true, only the
		// picture named Cat is expected, so the comparison ignores case.
		assertEquals(2, library.searchChildren("cat", null, true, false, null).length);
		ResourceObject[] exact = library.searchChildren("cat", null, true, true, null);
		assertEquals(1, exact.length);
		assertEquals("Cat", exact[0].getName());
	}

	@Test
	public void withoutAnAddressThereIsNoServer() {
		PreferenceManager.roaming.setString(MediaServer.URL_KEY, null);
		assertNull(MediaServer.getQueryBase("library"));
		assertFalse(MediaServer.isAvailable());
	}

	@Test
	public void onlyFilesInTheMediaFolderHaveAMediaPath() {
		File clipArt = MiscIO.getMediaDirectory("Clip Art");
		// The expected path is relative to the media directory, with the space and the apostrophe
		// percent-encoded.
		assertEquals("Clip%20Art/Dog%27s.png", MediaServer.getEncodedMediaPath(null, new File(clipArt, "Dog's.png"), null));
		// A file directly on a filesystem root lies outside the media directory, so the expected
		// path is null.
		assertNull(MediaServer.getEncodedMediaPath(null, new File(File.listRoots()[0], "elsewhere.png"), null));
	}
}
