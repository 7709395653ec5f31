package com.t4l.net;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Hands out HttpClients that go through the proxy that Proxy.initialize set in the system
 * properties, sharing one pool of connections and one store of credentials.
 */
public class HttpClientFactory {
	/**
	 * False until the shared credentials were cleared for the current proxy settings; Proxy sets
	 * it back to false when the settings change.
	 */
	public static boolean CREDENTIALS_RESET_THIS_SESSION = false;

	static MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
	static HttpState state = new HttpState();

	public static synchronized HttpClient getClient() {
		if (!CREDENTIALS_RESET_THIS_SESSION) {
			state.clearCredentials();
			state.clearProxyCredentials();
			CREDENTIALS_RESET_THIS_SESSION = true;
		}
		HttpClient client = new HttpClient(manager);
		client.setState(state);
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && proxyHost.length() > 0) {
			int port = 80;
			try {
				port = Integer.parseInt(System.getProperty("http.proxyPort"));
			} catch (Exception e) {
			}
			client.getHostConfiguration().setProxy(proxyHost, port);
			String user = System.getProperty("http.proxyUser");
			String password = System.getProperty("http.proxyPassword");
			if (user != null && user.length() > 0 && password != null)
				state.setProxyCredentials(new AuthScope(proxyHost, port), new UsernamePasswordCredentials(user, password));
		}
		return client;
	}
}
