package com.obberex.plaf;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.ButtonModel;

/**
 * The paints of a button: a vertical gradient for its body and a color for its border.
 */
public class SimpleButtonFill {

	float[] fractions;
	Color[] colors;
	Color[] darkerColors;
	Color border;

	/**
	 * @param fractions the positions of the colors, from 0 (top) to 1 (bottom), increasing.
	 * @param colors the colors of the gradient.
	 * @param border the color of the border.
	 */
	public SimpleButtonFill(float[] fractions, Color[] colors, Color border) {
		this.fractions = fractions;
		this.colors = colors;
		this.border = border;
		darkerColors = new Color[colors.length];
		for(int a = 0; a < colors.length; a++) {
			darkerColors[a] = darken(colors[a], .8f);
		}
	}

	private static Color darken(Color c, float f) {
		return new Color((int)(c.getRed()*f), (int)(c.getGreen()*f), (int)(c.getBlue()*f), c.getAlpha());
	}

	private Paint getGradient(Rectangle r, Color[] c) {
		return new LinearGradientPaint(0, r.y, 0, r.y + Math.max(1, r.height), fractions, c);
	}

	/** The paint of a button in its normal state, filling the rectangle r. */
	public Paint getNormalFill(Rectangle r) {
		return getGradient(r, colors);
	}

	/** The paint of a button that is pressed or selected. */
	public Paint getDarkerFill(Rectangle r) {
		return getGradient(r, darkerColors);
	}

	/**
	 * The paint of the border.
	 * @param model the state of the button, or null for a button in its normal state. The border
	 * of a pressed button is darker.
	 */
	public Paint getBorder(ButtonModel model, Rectangle r) {
		if(model!=null && model.isArmed() && model.isPressed())
			return darken(border, .8f);
		return border;
	}
}
