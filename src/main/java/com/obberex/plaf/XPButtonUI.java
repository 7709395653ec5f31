package com.obberex.plaf;

import java.awt.Color;

/**
 * A button in the style of Windows XP: round corners, a pale fill and a dark blue border.
 */
public class XPButtonUI extends FilledButtonUI {

	private static final ButtonShape SHAPE = new ButtonShape(6);
	private static final SimpleButtonFill FILL = new SimpleButtonFill(new float[] {0f, 0.9f, 1f},
			new Color[] {new Color(255,255,255), new Color(236,235,230), new Color(214,208,197)}, new Color(0,60,116));

	public XPButtonUI() {
		super(FILL, SHAPE);
	}
}
