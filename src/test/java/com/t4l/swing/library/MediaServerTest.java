package com.t4l.swing.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MediaServerTest {
	HttpServer server;

	@BeforeClass
	public static void preferences() {
		PreferenceManager.initialize("MediaServerTest.pref", "sysclock.cfg");
	}

	/** A media server on this machine: its library holds a category and a picture. */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/media", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String q = x.getRequestURI().getQuery();
				StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?><library>");
				if (q.indexOf("query=") == -1)
					sb.append("<item url=\"?root=library&amp;category=Animals\" name=\"Animals\" category_name=\"Animals\"/>");
				sb.append("<item url=\"files/cat.png\" name=\"Cat\" weight=\"0\"/><item url=\"files/cats.png\" name=\"Cats\"/><note/></library>");
				byte[] body = sb.toString().getBytes("UTF-8");
				x.sendResponseHeaders(200, body.length);
				OutputStream out = x.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		PreferenceManager.roaming.setString(MediaServer.URL_KEY, "http://localhost:" + server.getAddress().getPort() + "/media");
		MediaServer.reset();
	}

	@After
	public void stopServer() {
		server.stop(0);
		PreferenceManager.roaming.setString(MediaServer.URL_KEY, null);
		MediaServer.reset();
	}

	@Test
	public void theLibraryListsAndSearchesTheServersItems() throws Exception {
		assertTrue(MediaServer.isAvailable());
		assertTrue(MediaServer.isTested());
		MediaServerLibraryObject library = new MediaServerLibraryObject(null, new URL(MediaServer.getQueryBase("library")));
		ResourceObject[] items = library.listChildren(null, null);
		assertEquals(3, items.length);
		assertTrue(items[0].isResourceContainer());
		assertEquals("Animals", ((ExtendedURL) items[0].getObject()).get("category_name"));
		assertEquals(library, items[0].getParentObject());
		assertFalse(items[1].isResourceContainer());
		assertEquals("http://localhost:" + server.getAddress().getPort() + "/files/cat.png", ((ExtendedURL) items[1].getObject()).getURL().toString());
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
		assertEquals("Clip%20Art/Dog%27s.png", MediaServer.getEncodedMediaPath(null, new File(clipArt, "Dog's.png"), null));
		assertNull(MediaServer.getEncodedMediaPath(null, new File(File.listRoots()[0], "elsewhere.png"), null));
	}
}
