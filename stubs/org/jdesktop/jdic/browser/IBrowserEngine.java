/*
 * Plain stand-in for the JDIC embedded browser's engine interface.
 */
package org.jdesktop.jdic.browser;

public interface IBrowserEngine {
	public IWebBrowser getWebBrowser();
}
