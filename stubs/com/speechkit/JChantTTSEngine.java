/*
 * Plain stand-in for the JChant speech engine's description of an installed engine: its speech
 * API and its name.
 */
package com.speechkit;

public class JChantTTSEngine {
	int api;
	String engine;

	JChantTTSEngine(int api, String engine) {
		this.api = api;
		this.engine = engine;
	}

	public int getAPI() {
		return api;
	}

	public String getEngine() {
		return engine;
	}
}
