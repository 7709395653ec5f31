package com.t4l.prefs.general;

import static org.junit.Assert.assertEquals;

import com.t4l.audio.AudioUtilities;
import com.t4l.util.Strings;

import java.awt.Component;

import javax.swing.JComboBox;

import org.junit.Test;

public class SoundAndVideoPreferenceTest {

	/** The recording qualities offered, and the titles of the dialogs beside them, read as words. */
	@Test
	public void theQualitiesAndDialogTitlesReadAsWords() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		SoundAndVideoPreference p = new SoundAndVideoPreference(AudioUtilities.VALUE_QUALITY_LOW, false, false);
		Component[] c = p.getPanel().getComponents();
		JComboBox box = null;
		for (int i = 0; i < c.length; i++) {
			if (c[i] instanceof JComboBox) box = (JComboBox) c[i];
		}
		assertEquals("Low", box.getItemAt(0));
		assertEquals("High", box.getItemAt(1));
		assertEquals("Preferences", Strings.Get("dialogPreferencesTitle"));
		assertEquals("Chroma key", Strings.Get("FRChromakeyDialog.Title"));
		assertEquals("Print", Strings.Get("WBPrintDialog.dialogTitle"));
	}
}
