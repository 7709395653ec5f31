package com.t4l.svg;

import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.graphics.VisualGraphics2D;

import java.awt.Color;

/**
 * Cleans up what Batik paints into a VisualGraphics2D: shapes nobody can see, fully transparent
 * or filled with a fully transparent colour, are left out when asked.
 */
public class BatikFilter implements VisualGraphics2D.Filter {
	boolean dropInvisible;

	public BatikFilter(boolean dropInvisible) {
		this.dropInvisible = dropInvisible;
	}

	public VisualMember filter(VisualMember m) {
		if (!dropInvisible)
			return m;
		if (m.getAlpha() == 0)
			return null;
		if (m instanceof VisualShape) {
			VisualShape s = (VisualShape) m;
			if (s.isFillActive() && s.getFill() instanceof Color && ((Color) s.getFill()).getAlpha() == 0)
				return null;
		}
		return m;
	}
}
