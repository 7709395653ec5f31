package com.t4l.wb.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.visual.VisualWebBrowserMember;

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
		saved = (Properties) System.getProperties().clone();
		service = WebContentServer.start("0");
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
	}

	@After
	public void stopService() {
		service.stop(0);
		System.setProperties(saved);
	}

	@Test
	public void aVideoAddressBecomesAWebContentObject() throws Exception {
		VisualWebBrowserMember.YouTube video = (VisualWebBrowserMember.YouTube) new WBExternalWebContentDialog.YouTube()
				.parseResponse("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=10");
		assertEquals("dQw4w9WgXcQ", video.getValue(VisualWebBrowserMember.YouTube.YOUTUBE_ID_KEY));
		assertEquals(320, video.getPreview().getWidth());
		assertTrue(video.generateObjectEmbed("320", "240", false).indexOf("src=\"https://www.youtube.com/embed/dQw4w9WgXcQ\"") != -1);
		assertNull(new WBExternalWebContentDialog.YouTube().parseResponse("not a video"));
	}
}
