package com.obberex.plaf;

import java.awt.Color;

/**
 * A square button with a light gradient, as at the bottom of a source list.
 */
public class GradientButtonUI extends FilledButtonUI {

	public static final ButtonShape GRADIENT_SHAPE = new ButtonShape(0);
	public static final SimpleButtonFill GRADIENT_FILL = new SimpleButtonFill(new float[] {0f, 1f},
			new Color[] {new Color(252,252,252), new Color(228,228,228)}, new Color(160,160,160));

	public GradientButtonUI() {
		super(GRADIENT_FILL, GRADIENT_SHAPE);
	}
}
