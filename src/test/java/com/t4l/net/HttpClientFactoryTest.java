package com.t4l.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpClientFactoryTest {
	HttpServer proxy;
	Properties saved;
	final Vector requests = new Vector();

	/** A proxy on this machine that asks for credentials and answers "ok" once it has them. */
	@Before
	public void startProxy() throws Exception {
		saved = (Properties) System.getProperties().clone();
		proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				String auth = x.getRequestHeaders().getFirst("Proxy-Authorization");
				requests.add(x.getRequestURI() + " " + auth);
				byte[] body = "ok".getBytes();
				if (auth == null) {
					x.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
					x.sendResponseHeaders(407, body.length);
				} else {
					x.sendResponseHeaders(200, body.length);
				}
				OutputStream out = x.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		proxy.start();
	}

	@After
	public void stopProxy() {
		proxy.stop(0);
		System.setProperties(saved);
		HttpClientFactory.CREDENTIALS_RESET_THIS_SESSION = false;
	}

	@Test
	public void clientsGoThroughTheProxyWithItsCredentialsUntilTheyAreReset() throws Exception {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		System.setProperty("http.proxyUser", "ann");
		System.setProperty("http.proxyPassword", "secret");
		HttpClientFactory.CREDENTIALS_RESET_THIS_SESSION = false;

		GetMethod get = new GetMethod("http://media.invalid/list?root=library");
		assertEquals(200, HttpClientFactory.getClient().executeMethod(get));
		get.releaseConnection();
		assertEquals("http://media.invalid/list?root=library null", requests.get(0));
		assertTrue(((String) requests.lastElement()).endsWith("Basic YW5uOnNlY3JldA=="));

		System.getProperties().remove("http.proxyUser");
		HttpClientFactory.CREDENTIALS_RESET_THIS_SESSION = false;
		get = new GetMethod("http://media.invalid/list?root=library");
		assertEquals(407, HttpClientFactory.getClient().executeMethod(get));
		get.releaseConnection();
	}
}
