package com.obberex.plaf;

import java.awt.Color;

/**
 * A button with round corners and a darker metal fill.
 */
public class TexturedButtonUI extends FilledButtonUI {

	public static final ButtonShape TEXTURED_SHAPE = new ButtonShape(8);
	public static final SimpleButtonFill TEXTURED_FILL = new SimpleButtonFill(new float[] {0f, 1f},
			new Color[] {new Color(240,240,240), new Color(200,200,200)}, new Color(100,100,100));

	public TexturedButtonUI() {
		super(TEXTURED_FILL, TEXTURED_SHAPE);
	}
}
