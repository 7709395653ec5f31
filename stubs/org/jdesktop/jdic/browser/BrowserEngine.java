/*
 * Plain stand-in for a JDIC browser engine: it hands out stand-in browsers.
 */
package org.jdesktop.jdic.browser;

class BrowserEngine implements IBrowserEngine {
	String name;

	BrowserEngine(String name) {
		this.name = name;
	}

	public IWebBrowser getWebBrowser() {
		return new WebBrowser(name);
	}
}
