/*
 * Drives the JChantTTS speech engine behind the TalkerInterface operations. init creates the
 * synthesizer, sets two string properties and records the API value of engine 0, which later
 * decides whether pitch is supported. dispose stops playback and releases the synthesizer.
 * Accessors call init again if it was released, while stop and pause simply return. Volume, rate
 * and pitch are converted between floats and integer engine properties by paired linear scalings.
 */
package com.t4l.audio.tts;

import com.speechkit.JChantTTS;
import com.speechkit.JChantTTSEngine;
import com.speechkit.JChantTTSEvents;
import com.t4l.io.MiscIO;

import java.util.Vector;

import javax.swing.JFrame;

public class WinTalker extends JFrame implements  TalkerInterface, JChantTTSEvents {
	private JChantTTS mySynthesizer;
	private int APIval;
	private String text;
	private String voice;
	private float volume;
	private float pitch;
	private float rate;

	public WinTalker() { init(); }

	private void init() {
		mySynthesizer = new JChantTTS(false);
		mySynthesizer.setStringProperty(10, "CHANT_LICENSE_KEY_PLACEHOLDER");
		mySynthesizer.setStringProperty(19, "CHANT_SERIAL_PLACEHOLDER");
		JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(0);
		APIval = engine.getAPI();

		// Releases the engine when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				dispose();
			}
		});
	}
	
	public void dispose() {
		if (mySynthesizer != null) {
			try {
				stop();
				mySynthesizer.finalize();
			} catch (Exception e) {
			}
			// Nulled so that later calls either re-create the engine or return quietly.
			mySynthesizer = null;
		}
	}


	public void start() {
		if (mySynthesizer == null)
			init();
		String ttsString = getText();
		// Double quotes are stripped before the text reaches playback.
		ttsString = MiscIO.replaceText(ttsString, "\"", "");
		mySynthesizer.startPlayback(ttsString);
	}

	public void stop() {
		if (mySynthesizer == null) return;
		mySynthesizer.stopPlayback();
	}

	public void pause() {
		if (mySynthesizer == null) return;
		mySynthesizer.pausePlayback();
	}

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }


	public String getVoice() {
		if (mySynthesizer == null)
			init();
		voice = mySynthesizer.getStringProperty(5);
		return voice;
	}

	public void setVoice(String voice) {
		if (mySynthesizer == null)
			init();
		if (voice != null) {
			this.voice = voice;
			int v = mySynthesizer.getNumberProperty(36);
			int r = mySynthesizer.getNumberProperty(31);
			// When APIval is 7, pitch is neither read nor restored, matching getPitch and
			// setPitch.
			int p = APIval == 7 ? 0 : mySynthesizer.getNumberProperty(21);
			mySynthesizer.setStringProperty(5, voice);
			// The current volume, rate and pitch are read before the voice changes and pushed again after.
			mySynthesizer.setNumberProperty(36, v);
			mySynthesizer.setNumberProperty(31, r);
			if (APIval != 7)
				mySynthesizer.setNumberProperty(21, p);
		}
	}

	public float getVolume() {
		if (mySynthesizer == null)
			init();
		// This is the inverse of setVolume: 0.75 is stored as 75 there, and 75 * 0.01 gives 0.75
		// back here.
		volume = mySynthesizer.getNumberProperty(36) * 0.01f;
		return volume;
	}

	public void setVolume(float volume) {
		if (mySynthesizer == null)
			init();
		this.volume = volume;
		int v = (int)(100.0f * volume);
		mySynthesizer.setNumberProperty(36, v);
	}

	public float getPitch() {
		if (mySynthesizer == null)
			init();
		if (APIval == 7) return -1;
		// The factor is 1/65356, which undoes setPitch: 0.5 is stored as 32678 and read back as
		// about 0.5. With APIval 7 the getter returns -1 and the setter ignores the call.
		pitch = mySynthesizer.getNumberProperty(21) * 0.0000153008130081300813f;
		return pitch;
	}

	public void setPitch(float pitch) {
		if (mySynthesizer == null)
			init();
		if (APIval == 7) return;
		this.pitch = pitch;
		int v = (int)(65356f * pitch);
		mySynthesizer.setNumberProperty(21, v);
	}

	public float getRate() {
		if (mySynthesizer == null)
			init();
		// This is the inverse of setRate: 1.0 is stored as 20 * 1.0 - 10 = 10 and read back as 0.5
		// + 10 * 0.05 = 1.0; 0.5 maps to 0.
		rate = 0.5f + (mySynthesizer.getNumberProperty(31) * 0.05f);
		return rate;
	}

	public void setRate(float rate) {
		if (mySynthesizer == null)
			init();
		this.rate = rate;
		// The cast truncates toward zero, so 0.53 becomes 10 - 10 = 0 and reads back as 0.5.
		int v = ((int)(20f * rate)) - 10;
		mySynthesizer.setNumberProperty(31, v);
	}

	public void hasEvent(Object arg0, Object arg1) {}

	public String[] getVoices() {
		if (mySynthesizer == null)
			init();
		Vector vEngines = new Vector();
		// Get the names of the installed engines
		int numberOfEngines = mySynthesizer.getResourceCount(18,0);
		for (int i=0; i<numberOfEngines; i++) {
		JChantTTSEngine engine = mySynthesizer.getChantTTSEngine(i);
			vEngines.add(engine.getEngine());
		}
		// Names come in engine index order; an empty array is returned when the count is zero.
		return (String[])vEngines.toArray(new String[vEngines.size()]);
	}
}
