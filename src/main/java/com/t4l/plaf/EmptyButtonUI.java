package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * A button UI with no border and no background: only the icon and text are painted, with a
 * light shading while the button is pressed or selected.
 */
public class EmptyButtonUI extends AbstractButtonUI {

	boolean shadeSelection;

	/**
	 * @param shadeSelection whether a selected button is shaded like a pressed one.
	 */
	public EmptyButtonUI(boolean shadeSelection) {
		this.shadeSelection = shadeSelection;
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		c.setOpaque(false);
	}

	private RoundRectangle2D getShape(JComponent c) {
		return new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, c.getHeight() - 1, 6, 6);
	}

	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		if(!isEnabled) return;
		int alpha = 0;
		if(isMouseDown || isKeyPressed) {
			alpha = 60;
		} else if(isSelected && shadeSelection) {
			alpha = 35;
		}
		if(alpha > 0) {
			g.setColor(new Color(0, 0, 0, alpha));
			g.fill(getShape(c));
		}
	}

	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		if(hasFocus) {
			g.setColor(new Color(0, 0, 0, 60));
			g.draw(getShape(c));
		}
	}
}
