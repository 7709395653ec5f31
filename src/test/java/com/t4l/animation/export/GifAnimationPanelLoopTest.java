package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import com.t4l.animation.DummyAnimation;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class GifAnimationPanelLoopTest {

	/** The plays after the first, as the file's NETSCAPE block counts them; -1 for no block. */
	static int repeats(GifAnimationPanel panel, PreferenceManager prefs) throws Exception {
		panel.save();
		File f = File.createTempFile("loop", ".gif");
		f.deleteOnExit();
		new GifAnimationExporter().exportMovie(new DummyAnimation(), null, null, f, prefs);
		String s = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
		int i = s.indexOf("NETSCAPE2.0");
		return i < 0 ? -1 : (s.charAt(i + 13) | s.charAt(i + 14) << 8);
	}

	/** Loop once plays once, and a count of 3 plays three times. */
	@Test
	public void theLoopChosenIsTheNumberOfPlays() throws Exception {
		PreferenceManager prefs = new PreferenceManager("test", new Properties());
		GifAnimationPanel panel = new GifAnimationPanel(prefs);
		panel.loopOnce.setSelected(true);
		assertEquals(-1, repeats(panel, prefs));
		panel.loopButton.setSelected(true);
		panel.loopCount.setValue(new Integer(3));
		assertEquals(2, repeats(panel, prefs));
	}
}
