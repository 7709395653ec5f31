package com.t4l.audio.tts;

import com.t4l.error.ErrorManager;

/**
 * The program's speech synthesizer. It is made on first use; where no synthesizer can be made,
 * the text is kept and nothing is spoken.
 */
public class TTS {
	static TalkerInterface talker;
	static boolean triedTalker = false;
	static String text;

	static synchronized TalkerInterface getTalker() {
		if (!triedTalker) {
			triedTalker = true;
			try {
				talker = new WinTalker();
			} catch (Throwable t) {
				ErrorManager.println(t);
				talker = null;
			}
		}
		return talker;
	}

	public static void setText(String s) {
		text = s;
		TalkerInterface t = getTalker();
		if (t != null)
			t.setText(s);
	}

	public static void start() {
		TalkerInterface t = getTalker();
		if (t != null && text != null)
			t.start();
	}

	public static void stop() {
		TalkerInterface t = getTalker();
		if (t != null)
			t.stop();
	}
}
