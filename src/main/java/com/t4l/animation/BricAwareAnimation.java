package com.t4l.animation;

import com.t4l.text.effects.BricAnimationGenerator;

/**
 * An animation that can also hand out its frames as Bric animations (vector instructions over
 * images), so the Flash export can write them without painting every frame.
 */
public interface BricAwareAnimation extends Animation {
	public int getBricAnimationCount();

	/**
	 * The Bric animation of part index, from 0 to getBricAnimationCount() - 1. The caller disposes
	 * it.
	 */
	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int index);
}
