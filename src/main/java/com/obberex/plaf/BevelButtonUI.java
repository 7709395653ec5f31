package com.obberex.plaf;

import java.awt.Color;

/**
 * A button with slightly rounded corners and a soft gray gradient.
 */
public class BevelButtonUI extends FilledButtonUI {

	public static final ButtonShape BEVEL_SHAPE = new ButtonShape(6);
	public static final SimpleButtonFill BEVEL_FILL = new SimpleButtonFill(new float[] {0f, 1f},
			new Color[] {new Color(255,255,255), new Color(221,221,221)}, new Color(130,130,130));

	public BevelButtonUI() {
		super(BEVEL_FILL, BEVEL_SHAPE);
	}
}
