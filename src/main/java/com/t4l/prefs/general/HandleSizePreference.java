package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

/**
 * The size of the handles drawn around selected objects ("controlSize", 10 is normal).
 */
public class HandleSizePreference extends KeyedPreference {
	public HandleSizePreference() {
		super("HandleSizePreference.Name", PreferenceGroup.ACCESSIBILITY_GROUP);
		addNumber("controlSize", "HandleSizePreference.Label", 5, 40, 1, 10);
		finishPanel();
	}
}
