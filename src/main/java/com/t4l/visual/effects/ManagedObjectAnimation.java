package com.t4l.visual.effects;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * An effect a member plays on its canvas while the canvas plays: it fades, flies, zooms or spins
 * in or out. The effect and option are message keys (such as ObjectAnimationManager.FLY_IN with
 * "TextEffectOptionLeft"); the kind of effect, the way (in or out) and the direction are read
 * from their words.
 */
public class ManagedObjectAnimation {

	final VisualMember member;
	final String name;
	final String option;

	public ManagedObjectAnimation(VisualMember member, String name, String option) {
		this.member = member;
		this.name = name;
		this.option = option;
	}

	public String getName() {
		return name;
	}

	public String getOption() {
		return option;
	}

	private boolean has(String word) {
		String s = (name + " " + option).toLowerCase();
		return s.indexOf(word) != -1;
	}

	/**
	 * Paints the member as the effect shows it at the tick (MIN_TICK to MAX_TICK over the canvas's
	 * duration): an "in" effect ends with the member as it is, an "out" effect starts with it.
	 */
	public void paint(float tick, Graphics g1, boolean topleft, boolean includeChildren, boolean previewMode) {
		double p = (tick - VisualComponent.MIN_TICK) / (double) (VisualComponent.MAX_TICK - VisualComponent.MIN_TICK);
		p = Math.max(0, Math.min(1, p));
		double shown = has("out") ? 1 - p : p;
		Graphics2D g = (Graphics2D) g1.create();
		try {
			Rectangle2D r = member.getBounds();
			if (has("fade")) {
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) shown));
			} else if (has("fly")) {
				VisualCanvas c = member.getCanvas();
				double w = c == null ? r.getMaxX() : c.getWidth(), h = c == null ? r.getMaxY() : c.getHeight();
				double dx = 0, dy = 0;
				if (has("left") || has("west")) dx = -r.getMaxX();
				else if (has("right") || has("east")) dx = w - r.getX();
				else if (has("top") || has("north")) dy = -r.getMaxY();
				else dy = h - r.getY();
				g.translate(dx * (1 - shown), dy * (1 - shown));
			} else if (has("zoom")) {
				g.translate(r.getCenterX(), r.getCenterY());
				g.scale(Math.max(0.001, shown), Math.max(0.001, shown));
				g.translate(-r.getCenterX(), -r.getCenterY());
			} else if (has("spin")) {
				double turn = (1 - shown) * 2 * Math.PI * (has("counter") ? -1 : 1);
				g.rotate(turn, r.getCenterX(), r.getCenterY());
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) shown));
			}
			member.paint(VisualCanvas.DEFAULT_TICK, g, topleft, includeChildren, previewMode);
		} finally {
			g.dispose();
		}
	}
}
