/*
 * Replaces the basic slider's drawing of the track, thumb and focus. BasicSliderUI lays out
 * trackRect, thumbRect and focusRect and calls these paint methods. getThumbSize makes the thumb
 * 11 by 19 pixels on a horizontal slider and 19 by 11 on a vertical one.
 */
package com.t4l.plaf.windows;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider in the style of Windows Vista: a thin sunken groove and a small glossy thumb.
 */
public class VistaSliderUI extends BasicSliderUI {

	public VistaSliderUI(JSlider slider) {
		super(slider);
	}

	protected Dimension getThumbSize() {
		if(slider.getOrientation()==JSlider.HORIZONTAL)
			return new Dimension(11, 19);
		return new Dimension(19, 11);
	}

	public void paintTrack(Graphics g) {
		Rectangle r = trackRect;
		Rectangle groove;
		if(slider.getOrientation()==JSlider.HORIZONTAL) {
			// The groove is 4 pixels across and centred on the track. In a track 20 high at y 0,
			// it covers y 8 to 11.
			groove = new Rectangle(r.x, r.y + r.height / 2 - 2, r.width, 4);
		} else {
			groove = new Rectangle(r.x + r.width / 2 - 2, r.y, 4, r.height);
		}
		g.setColor(new Color(231, 234, 234));
		g.fillRect(groove.x, groove.y, groove.width, groove.height);
		g.setColor(new Color(176, 176, 176));
		g.drawRect(groove.x, groove.y, groove.width - 1, groove.height - 1);
	}

	public void paintThumb(Graphics g0) {
		// Works on a copy, disposed at the end, so the antialiasing hint is not left on the
		// graphics that the basic UI goes on using.
		Graphics2D g = (Graphics2D)g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = thumbRect;
		RoundRectangle2D shape = new RoundRectangle2D.Float(r.x, r.y, r.width - 1, r.height - 1, 4, 4);
		// The thumb turns blue while the user drags it. On a disabled slider, the paler greys
		// below replace either choice.
		boolean active = slider.isEnabled() && isDragging();
		Color top = active ? new Color(225, 240, 252) : new Color(242, 242, 242);
		Color bottom = active ? new Color(170, 210, 240) : new Color(207, 207, 207);
		if(!slider.isEnabled()) {
			top = new Color(244, 244, 244);
			bottom = new Color(230, 230, 230);
		}
		g.setPaint(new GradientPaint(0, r.y, top, 0, r.y + r.height, bottom));
		g.fill(shape);
		g.setColor(slider.isEnabled() ? new Color(112, 112, 112) : new Color(180, 180, 180));
		g.draw(shape);
		g.dispose();
	}

	public void paintFocus(Graphics g) {
		if(slider.hasFocus()) {
			g.setColor(new Color(60, 120, 220, 120));
			Rectangle r = focusRect;
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		}
	}
}
