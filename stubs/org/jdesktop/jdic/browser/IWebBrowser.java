/*
 * Plain stand-in for the JDIC embedded browser's browser interface.
 */
package org.jdesktop.jdic.browser;

import java.awt.Component;
import java.net.URL;

public interface IWebBrowser {
	public void setURL(URL url);

	public Component asComponent();
}
