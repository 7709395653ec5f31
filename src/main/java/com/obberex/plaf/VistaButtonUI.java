package com.obberex.plaf;

import java.awt.Color;

/**
 * A button in the style of Windows Vista: round corners and a glossy gray fill.
 */
public class VistaButtonUI extends FilledButtonUI {

	private static final ButtonShape SHAPE = new ButtonShape(6);
	private static final SimpleButtonFill FILL = new SimpleButtonFill(new float[] {0f, 0.5f, 0.51f, 1f},
			new Color[] {new Color(242,242,242), new Color(235,235,235), new Color(221,221,221), new Color(207,207,207)}, new Color(112,112,112));

	public VistaButtonUI() {
		super(FILL, SHAPE);
	}
}
