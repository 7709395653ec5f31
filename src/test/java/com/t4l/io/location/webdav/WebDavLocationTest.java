package com.t4l.io.location.webdav;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A folder of a WebDAV server on this machine, holding a page and a folder of images. */
public class WebDavLocationTest {
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String path = x.getRequestURI().getPath();
				String[] hrefs;
				if (path.equals("/site") || path.equals("/site/"))
					hrefs = new String[] { "/site/", "/site/page.html", "/site/images/" };
				else if (path.equals("/site/images") || path.equals("/site/images/"))
					hrefs = new String[] { "/site/images/" };
				else if (path.equals("/site/page.html"))
					hrefs = new String[] { "/site/page.html" };
				else
					hrefs = null;
				StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">");
				for (int i = 0; hrefs != null && i < hrefs.length; i++)
					sb.append("<D:response><D:href>").append(hrefs[i]).append("</D:href></D:response>");
				byte[] body = sb.append("</D:multistatus>").toString().getBytes();
				x.sendResponseHeaders(hrefs == null ? 404 : 207, body.length);
				OutputStream out = x.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void aPageIsAFileAndAFolderIsAFolder() throws Exception {
		WebDavLocation site = new WebDavLocation(new WebDavLocationInfo("http", "localhost", server.getAddress().getPort(), "ann", "pw", 5000, null), "/site/");
		assertEquals(1, site.contains("page.html"));
		assertEquals(0, site.contains("images"));
	}
}
