package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

/**
 * Whether printing renders at the printer's highest resolution.
 */
public class PrintHandlingPreference extends KeyedPreference {
	public PrintHandlingPreference() {
		super("PrintHandlingPreference.Name", PreferenceGroup.GENERAL_GROUP);
		addCheckBox("print.highestRes", "PrintHandlingPreference.HighestRes", false);
		finishPanel();
	}
}
