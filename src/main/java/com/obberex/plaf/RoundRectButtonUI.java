package com.obberex.plaf;

import java.awt.Color;

/**
 * A button with round corners and an almost flat fill.
 */
public class RoundRectButtonUI extends FilledButtonUI {

	public static final ButtonShape ROUNDRECT_SHAPE = new ButtonShape(10);
	public static final SimpleButtonFill ROUNDRECT_FILL = new SimpleButtonFill(new float[] {0f, 1f},
			new Color[] {new Color(255,255,255), new Color(240,240,240)}, new Color(140,140,140));

	public RoundRectButtonUI() {
		super(ROUNDRECT_FILL, ROUNDRECT_SHAPE);
	}
}
