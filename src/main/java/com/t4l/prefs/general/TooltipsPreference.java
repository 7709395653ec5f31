package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;

import javax.swing.ToolTipManager;

/**
 * Whether tool tips are shown. The stored choice is applied as soon as the preference is made,
 * and again on every save.
 */
public class TooltipsPreference extends KeyedPreference {
	static final String KEY = "tooltips.enabled";
	final boolean defaultValue;

	public TooltipsPreference(boolean defaultValue) {
		super("TooltipsPreference.Name", PreferenceGroup.ACCESSIBILITY_GROUP);
		this.defaultValue = defaultValue;
		addCheckBox(KEY, "TooltipsPreference.Label", defaultValue);
		finishPanel();
		apply();
	}

	void apply() {
		if (PreferenceManager.roaming != null)
			ToolTipManager.sharedInstance().setEnabled(PreferenceManager.roaming.getBoolean(KEY, defaultValue));
	}

	public boolean save() throws Exception {
		super.save();
		apply();
		return true;
	}
}
