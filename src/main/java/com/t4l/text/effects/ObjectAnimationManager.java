package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Knows the effects an object can play on its canvas (its names are message keys) and the
 * options of each.
 */
public class ObjectAnimationManager {
	public static final String FADE_IN = "TextEffectFadeIn";
	public static final String FADE_OUT = "TextEffectFadeOut";
	public static final String FLY_IN = "TextEffectFlyIn";
	public static final String FLY_OUT = "TextEffectFlyOut";
	public static final String ZOOM_IN = "TextEffectZoomIn";
	public static final String ZOOM_OUT = "TextEffectZoomOut";
	public static final String SPIN = "TextEffectSpin";

	static final String[] DIRECTIONS = { "TextEffectOptionLeft", "TextEffectOptionRight", "TextEffectOptionTop", "TextEffectOptionBottom" };
	static final String[] ROTATIONS = { "TextEffectOptionClockwise", "TextEffectOptionCounterclockwise" };

	private static Vector names;
	private static Hashtable options;

	/**
	 * Registers the effects.
	 */
	public static synchronized void initialize() {
		if (names != null) {
			return;
		}
		names = new Vector();
		options = new Hashtable();
		register(FADE_IN, new String[0]);
		register(FADE_OUT, new String[0]);
		register(FLY_IN, DIRECTIONS);
		register(FLY_OUT, DIRECTIONS);
		register(ZOOM_IN, new String[0]);
		register(ZOOM_OUT, new String[0]);
		register(SPIN, ROTATIONS);
	}

	private static void register(String name, String[] effectOptions) {
		names.add(name);
		options.put(name, effectOptions);
	}

	/**
	 * The effects all the objects can play: every effect for objects on a canvas, none when any
	 * of them is not on one.
	 */
	public static String[] getNames(VisualMember[] targets) {
		initialize();
		for (int i = 0; i < targets.length; i++) {
			if (!(targets[i].getCanvas() instanceof VisualCanvas)) {
				return new String[0];
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * The options of an effect; none for an unknown effect.
	 */
	public static String[] getOptions(String effect) {
		initialize();
		String[] o = effect == null ? null : (String[]) options.get(effect);
		return o == null ? new String[0] : o;
	}
}
