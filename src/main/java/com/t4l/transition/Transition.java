package com.t4l.transition;

import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.io.Serializable;

/**
 * One kind of transition, named by a key, with the keys of its options.  Transitions are equal
 * when their keys match.
 */
public class Transition extends LocalizedString.Basic implements Serializable {
	String[] optionKeys;
	float previewProgress = .5f;

	public Transition(Strings strings, String nameKey, String[] optionKeys) {
		super(strings, nameKey);
		this.optionKeys = optionKeys == null ? new String[0] : optionKeys;
	}

	/**
	 * @param previewProgress how far through the transition a still preview of it is shown.
	 */
	public Transition(Strings strings, String nameKey, String[] optionKeys, float previewProgress) {
		this(strings, nameKey, optionKeys);
		this.previewProgress = previewProgress;
	}

	public String getName() {
		return getKey();
	}

	public String getLocalizedName() {
		return getLocalizedText();
	}

	public TransitionOption[] getOptions() {
		TransitionOption[] options = new TransitionOption[optionKeys.length];
		for (int i = 0; i < options.length; i++) {
			options[i] = new TransitionOption(strings, optionKeys[i]);
		}
		return options;
	}

	/**
	 * The first option, or null when there are none.
	 */
	public TransitionOption getDefaultOption() {
		return optionKeys.length == 0 ? null : new TransitionOption(strings, optionKeys[0]);
	}

	public float getPreviewProgress() {
		return previewProgress;
	}

	public boolean equals(Object obj) {
		return obj instanceof Transition && ((Transition) obj).key.equals(key);
	}

	public int hashCode() {
		return key.hashCode();
	}
}
