/*
 * Tests WBExternalWebContentDialog.YouTube.parseResponse, which turns a video address into a
 * VisualWebBrowserMember.YouTube carrying the video id. It also tests HTMLWriter, which writes
 * that member as an iframe embed. Before each test a WebContentServer is started with "0" and set
 * as the HTTP proxy, using the port read back from its address. The system properties are copied
 * first and restored afterwards, so no other test sees the proxy.
 */
package com.t4l.wb.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.html.HTMLWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualWebBrowserMember;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servers.webcontent.WebContentServer;

public class WBExternalWebContentDialogTest {
	HttpServer service;
	Properties saved;

	/**
	 * The web-content service on this machine; its fixed host name reaches it through the proxy
	 * setting, as the programs' connections go through the proxy.
	 */
	@Before
	public void startService() throws Exception {
		Class.forName("com.t4l.wb.WebBlender"); // the program's preferences, which downloads read
		// A copy is kept because setProperty changes the live system Properties object.
		saved = (Properties) System.getProperties().clone();
		service = WebContentServer.start("0");
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
	}

	@After
	public void stopService() {
		// stop(0) stops the server without waiting for open exchanges to finish.
		service.stop(0);
		System.setProperties(saved);
	}

	@Test
	public void aVideoAddressBecomesAWebContentObject() throws Exception {
		VisualWebBrowserMember.YouTube video = (VisualWebBrowserMember.YouTube) new WBExternalWebContentDialog.YouTube()
				.parseResponse("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=10");
		// The id comes from the v parameter; the trailing &t=10 is not part of it.
		assertEquals("dQw4w9WgXcQ", video.getValue(VisualWebBrowserMember.YouTube.YOUTUBE_ID_KEY));
		// the site's page holds its embed
		VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
		page.add(video, false);
		new VisualCanvasGroup(true).add(page);
		File dir = Files.createTempDirectory("wbvideo").toFile();
		new HTMLWriter(new LocationFolderWriterDestination(new FileLocation(dir))).write(null, null, new VisualCanvas[] { page }, null);
		String html = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "UTF-8");
		// The exported page is read as UTF-8 and must hold a 320 by 240 iframe whose address is
		// built from the id.
		assertTrue(html, html.indexOf("<iframe width=\"320\" height=\"240\" src=\"https://www.youtube.com/embed/dQw4w9WgXcQ\"") != -1);
		// Text that is not a video address yields null.
		assertNull(new WBExternalWebContentDialog.YouTube().parseResponse("not a video"));
	}
}
