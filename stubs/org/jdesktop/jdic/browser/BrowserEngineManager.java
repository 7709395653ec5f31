/*
 * Plain stand-in for the JDIC embedded browser's engine manager; no browser engine is embedded
 * here. It keeps the engine chosen and hands out a stand-in engine of that name.
 */
package org.jdesktop.jdic.browser;

import java.util.Hashtable;

public class BrowserEngineManager {
	public static final String IE = "Internet Explorer";
	public static final String MOZILLA = "Mozilla";
	public static final String WEBKIT = "WebKit";

	private static BrowserEngineManager instance;

	Hashtable engines = new Hashtable();
	String active = MOZILLA;

	public static synchronized BrowserEngineManager instance() {
		if (instance == null)
			instance = new BrowserEngineManager();
		return instance;
	}

	public void setActiveEngine(String name) {
		active = name;
	}

	public IBrowserEngine getActiveEngine() {
		IBrowserEngine engine = (IBrowserEngine) engines.get(active);
		if (engine == null) {
			engine = new BrowserEngine(active);
			engines.put(active, engine);
		}
		return engine;
	}
}
