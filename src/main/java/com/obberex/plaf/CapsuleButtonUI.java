package com.obberex.plaf;

import java.awt.Color;

/**
 * A button with fully round ends and a glossy gray fill.
 */
public class CapsuleButtonUI extends FilledButtonUI {

	public static final ButtonShape CAPSULE_SHAPE = new ButtonShape(ButtonShape.ROUND);
	public static final SimpleButtonFill CAPSULE_FILL = new SimpleButtonFill(new float[] {0f, 0.5f, 0.51f, 1f},
			new Color[] {new Color(250,250,250), new Color(235,235,235), new Color(220,220,220), new Color(240,240,240)}, new Color(120,120,120));

	public CapsuleButtonUI() {
		super(CAPSULE_FILL, CAPSULE_SHAPE);
	}
}
