package com.t4l.transition;

import com.t4l.util.Strings;

/**
 * What a transition without options of its own is given.
 */
public class DefaultTransitions {
	public static final TransitionOption NoOption = new TransitionOption(Strings.getDefaultStrings(), "transitions.options.none");
}
