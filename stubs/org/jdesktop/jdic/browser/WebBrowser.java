/*
 * Plain stand-in for the JDIC embedded browser; no page is rendered. The component keeps the URL
 * it is given and shows it.
 */
package org.jdesktop.jdic.browser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.JComponent;

import org.jdesktop.jdic.browser.internal.WebBrowserUtil;

class WebBrowser extends JComponent implements IWebBrowser {
	String engine;
	URL url;

	WebBrowser(String engine) {
		this.engine = engine;
		setOpaque(true);
		setBackground(Color.white);
	}

	public void setURL(URL url) {
		this.url = url;
		WebBrowserUtil.trace(engine + " browser: " + url);
		repaint();
	}

	public Component asComponent() {
		return this;
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (url != null) {
			g.setColor(Color.gray);
			g.drawString(url.toString(), 4, g.getFontMetrics().getAscent() + 4);
		}
	}
}
