package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Larger text in dialogs. The dialogs take their size from the look and feel's label font
 * (MiscAWT.getDialogFontSize), so the choice scales that font; it is applied as soon as the
 * preference is made and again on every save.
 */
public class LargerDialogFontSizePreference extends KeyedPreference {
	static final String KEY = "dialog.font.larger";
	static final float SCALE = 1.25f;
	static Font normalFont;

	public LargerDialogFontSizePreference() {
		super("LargerDialogFontSizePreference.Name", PreferenceGroup.ACCESSIBILITY_GROUP);
		addCheckBox(KEY, "LargerDialogFontSizePreference.Label", false);
		finishPanel();
		apply();
	}

	void apply() {
		if (normalFont == null)
			normalFont = UIManager.getFont("Label.font");
		if (normalFont == null || PreferenceManager.roaming == null)
			return;
		boolean larger = PreferenceManager.roaming.getBoolean(KEY, false);
		UIManager.put("Label.font", larger ? normalFont.deriveFont(normalFont.getSize2D() * SCALE) : normalFont);
	}

	public boolean save() throws Exception {
		super.save();
		apply();
		return true;
	}
}
