package com.t4l.prefs.general;

import com.t4l.Application;
import com.t4l.audio.AudioUtilities;
import com.t4l.prefs.PreferenceGroup;

/**
 * The quality sound is recorded in and, where offered, whether the program reads the interface
 * aloud.
 */
public class SoundAndVideoPreference extends KeyedPreference {
	/**
	 * @param defaultQuality the recording quality used until the user picks one
	 * @param talkingDefault whether the interface is read aloud until the user decides
	 * @param showTalking whether the read-aloud choices are offered
	 */
	public SoundAndVideoPreference(String defaultQuality, boolean talkingDefault, boolean showTalking) {
		super("SoundAndVideoPreference.Name", PreferenceGroup.GENERAL_GROUP);
		addChoice("sound.recording", "SoundAndVideoPreference.RecordingQuality",
				new String[] { AudioUtilities.VALUE_QUALITY_LOW, AudioUtilities.VALUE_QUALITY_HIGH },
				new String[] { "SoundAndVideoPreference.QualityLow", "SoundAndVideoPreference.QualityHigh" }, defaultQuality);
		if (showTalking) {
			addCheckBox(Application.TALKING_KEY, "SoundAndVideoPreference.Talking", talkingDefault);
			addChoice(Application.TALKING_INTERFACE_KEY, "SoundAndVideoPreference.TalkingInterface",
					new String[] { Application.TALKING_INTERFACE_SELECTION_VALUE, Application.TALKING_INTERFACE_EVERYTHING_VALUE },
					new String[] { "SoundAndVideoPreference.TalkSelection", "SoundAndVideoPreference.TalkEverything" },
					Application.TALKING_INTERFACE_SELECTION_VALUE);
		}
		finishPanel();
	}
}
