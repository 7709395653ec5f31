/*
 * Gives FilledButtonUI a shared shape and fill, which it paints.
 */
package com.obberex.plaf;

import java.awt.Color;

/**
 * A button with round corners and a glossy plastic fill.
 */
public class PlasticButtonUI extends FilledButtonUI {

	public static final ButtonShape PLASTIC_SHAPE = new ButtonShape(12);
	/**
	 * The stops at 0.5 and 0.51 put a sharp step halfway down the fill.
	 */
	public static final SimpleButtonFill PLASTIC_FILL = new SimpleButtonFill(new float[] {0f, 0.5f, 0.51f, 1f},
			new Color[] {new Color(255,255,255), new Color(236,236,236), new Color(222,222,222), new Color(245,245,245)}, new Color(110,110,110));

	public PlasticButtonUI() {
		super(PLASTIC_FILL, PLASTIC_SHAPE);
	}
}
