package com.t4l.io.remote.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.io.remote.RemoteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebDavTest {
	HttpServer server;
	/** Path to contents; folders end with "/" and hold null. */
	final TreeMap files = new TreeMap();
	/** The credentials the server wants, and the body of the last PROPFIND it was sent. */
	String authorization = "Basic YW5uOnB3";
	String propfindBody;

	/** A WebDAV server on this machine that keeps its files in memory and wants user ann. */
	@Before
	public void startServer() throws Exception {
		files.put("/site/", null);
		files.put("/site/old.html", "old".getBytes());
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String path = x.getRequestURI().getPath();
				String m = x.getRequestMethod();
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				InputStream is = x.getRequestBody();
				for (int c = is.read(); c != -1; c = is.read())
					in.write(c);
				int status;
				byte[] body = new byte[0];
				String key = files.containsKey(path) ? path : files.containsKey(path + "/") ? path + "/" : null;
				if (!authorization.equals(x.getRequestHeaders().getFirst("Authorization"))) {
					status = 401;
				} else if (m.equals("PROPFIND")) {
					propfindBody = in.toString();
					if (key == null) {
						status = 404;
					} else {
						StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">");
						for (Iterator i = files.keySet().iterator(); i.hasNext();) {
							String p = (String) i.next();
							String rest = p.startsWith(key) ? p.substring(key.length()) : null;
							if (p.equals(key) || (key.endsWith("/") && rest != null && rest.length() > 0 && (rest.indexOf('/') == -1 || rest.indexOf('/') == rest.length() - 1)))
								sb.append("<D:response><D:href>http://localhost").append(p).append("</D:href></D:response>");
						}
						body = sb.append("</D:multistatus>").toString().getBytes();
						status = 207;
					}
				} else if (m.equals("MKCOL")) {
					files.put(path.endsWith("/") ? path : path + "/", null);
					status = 201;
				} else if (m.equals("PUT")) {
					files.put(path, in.toByteArray());
					status = 201;
				} else if (m.equals("DELETE")) {
					files.remove(key);
					status = 204;
				} else if (m.equals("MOVE")) {
					String to = x.getRequestHeaders().getFirst("Destination");
					to = to.substring(to.indexOf('/', to.indexOf("//") + 2));
					files.put(to, files.remove(key));
					status = 201;
				} else {
					status = 200;
				}
				x.getResponseHeaders().set("Connection", "close");
				x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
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

	WebDav connect(String password) throws Exception {
		WebDav dav = new WebDav(null);
		dav.setRemoteHost("localhost");
		dav.setPort(server.getAddress().getPort());
		dav.setLogin("ann", password);
		dav.setTimeout(5000);
		return dav;
	}

	@Test
	public void publishingRenamesMakesFoldersAndSendsFiles() throws Exception {
		WebDav dav = connect("pw");
		dav.connect(new WebDavRemoteFile("/site/", true));
		dav.chdir(new WebDavRemoteFile("/site/", true));
		dav.rename(new WebDavRemoteFile("/site/old.html", false), "/site/new.html");
		assertTrue(files.containsKey("/site/new.html"));
		dav.delete(new WebDavRemoteFile("/site/new.html", false));
		assertFalse(files.containsKey("/site/new.html"));

		dav.mkdir(null, "img");
		RemoteFile[] listing = dav.dir(null);
		assertEquals(1, listing.length);
		assertEquals("img/", listing[0].getName());
		assertTrue(listing[0].isDirectory());

		File local = File.createTempFile("page", ".html");
		local.deleteOnExit();
		FileOutputStream out = new FileOutputStream(local);
		out.write("<p>hi</p>".getBytes());
		out.close();
		dav.put(local.getPath(), new WebDavRemoteFile("/site/img/index.html", false), false);
		assertEquals("<p>hi</p>", new String((byte[]) files.get("/site/img/index.html")));
		try {
			dav.put(local.getPath(), new WebDavRemoteFile("/site/img/index.html", false), false);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void theProbePrintsTheListingOfUploads() throws Exception {
		files.put("/uploads/", null);
		files.put("/uploads/a.html", "a".getBytes());
		authorization = "Basic YWRtaW46cGFzc3dvcmQ=";
		System.setProperty("webdav.port", String.valueOf(server.getAddress().getPort()));
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			new com.t4l.io.remote.webdav.Test();
		} finally {
			System.setErr(err);
			System.clearProperty("webdav.port");
		}
		assertTrue(propfindBody.indexOf("<propfind xmlns=\"DAV:\">") != -1);
		String reply = printed.toString();
		assertTrue(reply, reply.indexOf("HTTP/1.1 207") != -1);
		assertTrue(reply, reply.indexOf("<D:href>http://localhost/uploads/a.html</D:href>") != -1);
	}

	@Test
	public void aWrongPasswordLeavesItUnconnected() throws Exception {
		WebDav dav = connect("nope");
		assertFalse(dav.isConnected());
		try {
			dav.connect(null);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("401") != -1);
		}
	}
}
