package com.obberex.plaf;

import java.awt.Color;

/**
 * A button with fully round ends that looks pressed into the window.
 */
public class RecessedButtonUI extends FilledButtonUI {

	public static final ButtonShape RECESSED_SHAPE = new ButtonShape(ButtonShape.ROUND);
	public static final SimpleButtonFill RECESSED_FILL = new SimpleButtonFill(new float[] {0f, 1f},
			new Color[] {new Color(0,0,0,40), new Color(0,0,0,15)}, new Color(0,0,0,60));

	public RecessedButtonUI() {
		super(RECESSED_FILL, RECESSED_SHAPE);
	}
}
