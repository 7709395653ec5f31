package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

/**
 * How many steps the undo history keeps. ActionManager reads prefKey.
 */
public class UndoLimitPreference extends KeyedPreference {
	public static final String prefKey = "undo.limit";

	public UndoLimitPreference() {
		super("UndoLimitPreference.Name", PreferenceGroup.GENERAL_GROUP);
		addNumber(prefKey, "UndoLimitPreference.Label", 1, 500, 1, 50);
		finishPanel();
	}
}
