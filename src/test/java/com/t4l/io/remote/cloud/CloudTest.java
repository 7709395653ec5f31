package com.t4l.io.remote.cloud;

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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CloudTest {
	HttpServer server;
	/** Path to contents; folders end with "/" and hold an empty array. */
	final TreeMap files = new TreeMap();

	static Map fields(String s) throws Exception {
		Map m = new HashMap();
		String[] pairs = s == null ? new String[0] : s.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int e = pairs[i].indexOf('=');
			if (e > 0)
				m.put(URLDecoder.decode(pairs[i].substring(0, e), "UTF-8"), URLDecoder.decode(pairs[i].substring(e + 1), "UTF-8"));
		}
		return m;
	}

	/** A cloud server on this machine that keeps one account's files in memory. */
	@Before
	public void startServer() throws Exception {
		files.put("/", new byte[0]);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/xml.php", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				try {
					ByteArrayOutputStream in = new ByteArrayOutputStream();
					InputStream is = x.getRequestBody();
					for (int c = is.read(); c != -1; c = is.read())
						in.write(c);
					Map f = fields(x.getRequestURI().getRawQuery());
					String q = (String) f.get("q");
					if (!q.equals("put"))
						f.putAll(fields(in.toString("UTF-8")));
					String path = (String) f.get("path");
					StringBuffer reply = new StringBuffer("<?xml version=\"1.0\"?><Wixie>");
					if (q.equals("login")) {
						if ("secret".equals(f.get("password")))
							reply.append("<Session>s1</Session>");
						else
							reply.append("<Errors><Error>Incorrect login, please try again.</Error></Errors>");
					} else if (!"s1".equals(f.get("session"))) {
						reply.append("<Errors><Error>Error: Unauthorized action.</Error></Errors>");
					} else if (q.equals("list")) {
						for (Iterator i = files.keySet().iterator(); i.hasNext();) {
							String p = (String) i.next();
							String rest = p.substring(Math.min(p.length(), path.length()));
							if (p.startsWith(path) && rest.length() > 0 && (rest.indexOf('/') == -1 || rest.indexOf('/') == rest.length() - 1))
								reply.append("<File><id>" + p.hashCode() + "</id><path>" + p + "</path><type>" + (p.endsWith("/") ? "folder" : "file")
									+ "</type><size>" + ((byte[]) files.get(p)).length + "</size></File>");
						}
					} else if (q.equals("mkdir")) {
						files.put(path, new byte[0]);
					} else if (q.equals("put")) {
						files.put(path, in.toByteArray());
					} else if (q.equals("rename")) {
						String parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
						files.put(parent + f.get("name"), files.remove(path));
					}
					byte[] body = reply.append("</Wixie>").toString().getBytes("UTF-8");
					x.sendResponseHeaders(200, body.length);
					OutputStream out = x.getResponseBody();
					out.write(body);
					out.close();
				} catch (Exception e) {
					throw new java.io.IOException(e);
				}
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	Cloud cloud(String password) {
		Cloud cloud = new Cloud(null);
		cloud.setRemoteHost("localhost");
		cloud.setPort(server.getAddress().getPort());
		cloud.setLogin("tester@mail.example", password);
		cloud.setTimeout(5000);
		return cloud;
	}

	@Test
	public void anAccountSendsFilesIntoItsFoldersAndListsThem() throws Exception {
		Cloud cloud = cloud("secret");
		cloud.connect(null);
		assertTrue(cloud.isConnected());
		cloud.mkdir(null, "site");
		cloud.chdir(new CloudRemoteFile("site", true));
		assertEquals("/site/", cloud.pwd().getPath());
		File local = File.createTempFile("page", ".html");
		local.deleteOnExit();
		FileOutputStream out = new FileOutputStream(local);
		out.write("<p>hi</p>".getBytes());
		out.close();
		cloud.put(local.getPath(), new CloudRemoteFile("index.html", false), false);
		assertEquals("<p>hi</p>", new String((byte[]) files.get("/site/index.html")));
		try {
			cloud.put(local.getPath(), new CloudRemoteFile("index.html", false), false);
			fail();
		} catch (IllegalArgumentException e) {
		}
		cloud.rename(new CloudRemoteFile("/site/index.html", false), "/site//home.html");
		RemoteFile[] listing = cloud.dir(null);
		assertEquals(1, listing.length);
		assertEquals("home.html", listing[0].getName());
		assertEquals(9, listing[0].getSize());
		cloud.cdup();
		assertEquals("site/", cloud.dir(null)[0].getName());
		cloud.quit();
		assertFalse(cloud.isConnected());
	}

	@Test
	public void theServersErrorIsTheFailure() throws Exception {
		try {
			cloud("wrong").connect(null);
			fail();
		} catch (java.io.IOException e) {
			assertEquals("Incorrect login, please try again.", e.getMessage());
		}
	}
}
