/*
 * Offers every font family installed on this machine as the starting text box font, using each
 * name as both stored value and label key, plus a size from 6 to 144 starting at 18.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;

import java.awt.GraphicsEnvironment;

/**
 * The font and size new text boxes start with.
 */
public class TextBoxPreference extends KeyedPreference {
	public TextBoxPreference() {
		super("TextBoxPreference.Name", PreferenceGroup.TEXT_GROUP);
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		addChoice(Preference.FONT_DEFAULT, "TextBoxPreference.Font", families, families, "Dialog");
		addNumber(Preference.FONTSIZE_DEFAULT, "TextBoxPreference.Size", 6, 144, 1, 18);
		finishPanel();
	}
}
