package com.t4l.audio.tts;

import com.t4l.audio.AudioEntry;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

/**
 * Audio spoken by the speech synthesizer: either a fixed string or the text of a text box, found
 * by its id in the document set as the text box root. It has no file.
 */
public class TTSEntry extends AudioEntry {
	String string;
	long textBoxID = Long.MIN_VALUE;
	DomDocument textBoxRoot;

	public TTSEntry() {
		setDuration(0);
	}

	public String getString() {
		return string;
	}

	public void setString(String s) {
		string = s;
	}

	/** Long.MIN_VALUE when no text box is spoken. */
	public long getTextBoxID() {
		return textBoxID;
	}

	public void setTextBoxID(long id) {
		textBoxID = id;
	}

	public void setTextBoxRoot(DomDocument root) {
		textBoxRoot = root;
	}

	/**
	 * The string, or else the text of the text box (inside a bubble or scroll pane too); null
	 * when there is none.
	 */
	String getSpokenText() {
		if (string != null)
			return string;
		if (textBoxRoot == null || textBoxID == Long.MIN_VALUE)
			return null;
		DocumentNode node = textBoxRoot.getObjectID(textBoxID);
		if (node instanceof VisualBubble)
			node = node.getChildAt(1);
		if (node instanceof VisualScrollPane)
			node = node.getChildAt(0);
		if (node instanceof VisualTextBox)
			return ((VisualTextBox) node).getText();
		if (node instanceof VisualHTMLTextBox)
			return ((VisualHTMLTextBox) node).getText();
		return null;
	}

	/**
	 * Speaks the text once the entry's start time (seconds after startTime, a system time) is
	 * reached.
	 */
	public void play(boolean blocking, final long startTime) {
		Runnable r = new Runnable() {
			public void run() {
				long shouldStartTime = (long) (getStartTime() * 1000 + startTime);
				while (System.currentTimeMillis() < shouldStartTime) {
					try {
						Thread.sleep(shouldStartTime - System.currentTimeMillis());
					} catch (Exception e) {
						Thread.yield();
					}
				}
				String text = getSpokenText();
				if (text != null) {
					TTS.stop();
					TTS.setText(text);
					TTS.start();
				}
			}
		};
		if (blocking)
			r.run();
		else
			new Thread(r, "Speaking").start();
	}

	public void stop() {
		TTS.stop();
	}

	public void stopPlaying() {
		TTS.stop();
	}
}
