package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

import java.awt.Color;

/**
 * The background color of new frames and how imported pictures are fitted to a frame.
 */
public class FramePreference extends KeyedPreference {
	public static final Color BACKGROUND_COLOR_DEFAULT = Color.white;

	public FramePreference() {
		super("FramePreference.Name", PreferenceGroup.GENERAL_GROUP);
		addColor("Frames.frameBackgroundColor", "FramePreference.BackgroundColor", BACKGROUND_COLOR_DEFAULT);
		addCheckBox("Frames.scaleToFit", "FramePreference.ScaleToFit", true);
		addCheckBox("Frames.scaleProportionally", "FramePreference.ScaleProportionally", true);
		finishPanel();
	}
}
