package com.obberex.plaf;

import java.awt.Color;

/**
 * A button with square corners and a light gradient.
 */
public class SquareButtonUI extends FilledButtonUI {

	public static final ButtonShape SQUARE_SHAPE = new ButtonShape(0);
	public static final SimpleButtonFill SQUARE_FILL = new SimpleButtonFill(new float[] {0f, 1f},
			new Color[] {new Color(255,255,255), new Color(235,235,235)}, new Color(140,140,140));

	public SquareButtonUI() {
		super(SQUARE_FILL, SQUARE_SHAPE);
	}
}
