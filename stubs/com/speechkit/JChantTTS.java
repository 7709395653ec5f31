/*
 * Plain stand-in for the JChant speech engine's JChantTTS synthesizer; no speech engine runs
 * here. It keeps the properties it is given and the text it is asked to speak, and reports no
 * installed engines.
 */
package com.speechkit;

import java.util.Hashtable;
import java.util.Vector;

public class JChantTTS {
	/** Resource type of the installed engines, as given to getResourceCount. */
	static final int ENGINES = 18;
	/** Property that names the voice. */
	static final int VOICE = 5;

	Hashtable stringProperties = new Hashtable();
	Hashtable numberProperties = new Hashtable();
	/** The installed engines: none, as no engine runs behind this stand-in. */
	Vector engines = new Vector();
	boolean events;
	/** The text being spoken, null when stopped. */
	String playing;
	boolean paused;

	public JChantTTS(boolean events) {
		this.events = events;
	}

	public void setStringProperty(int property, String value) {
		stringProperties.put(new Integer(property), value);
	}

	public String getStringProperty(int property) {
		return (String) stringProperties.get(new Integer(property));
	}

	public void setNumberProperty(int property, int value) {
		numberProperties.put(new Integer(property), new Integer(value));
	}

	public int getNumberProperty(int property) {
		Integer i = (Integer) numberProperties.get(new Integer(property));
		return i == null ? 0 : i.intValue();
	}

	public int getResourceCount(int type, int api) {
		return type == ENGINES ? engines.size() : 0;
	}

	/**
	 * The installed engine at index; without one, the engine that the voice property names,
	 * with no speech API.
	 */
	public JChantTTSEngine getChantTTSEngine(int index) {
		if (index >= 0 && index < engines.size())
			return (JChantTTSEngine) engines.elementAt(index);
		return new JChantTTSEngine(0, getStringProperty(VOICE));
	}

	public void startPlayback(String text) {
		playing = text;
		paused = false;
	}

	public void stopPlayback() {
		playing = null;
		paused = false;
	}

	public void pausePlayback() {
		paused = playing != null;
	}

	/** Releases the synthesizer. */
	public void finalize() {
		stopPlayback();
		stringProperties.clear();
		numberProperties.clear();
	}
}
