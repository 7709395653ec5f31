package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

/**
 * Knows the canvas effects and their options, and works out how an effect moves the view of a
 * canvas as it plays.
 */
public class CanvasAnimationManager {
	private static Hashtable effects;

	/**
	 * Registers the basic canvas effects.
	 */
	public static synchronized void initialize() {
		if (effects != null) {
			return;
		}
		effects = new Hashtable();
		effects.put(BasicCanvasEffects.ZOOM, new String[] { BasicCanvasEffects.IN, BasicCanvasEffects.OUT });
	}

	/**
	 * The options of an effect, or null for an unknown effect.
	 */
	public static String[] getOptions(String effect) {
		initialize();
		return effect == null ? null : (String[]) effects.get(effect);
	}

	/**
	 * The transform that shows the canvas as the effect has it at the given point.
	 * @param data the effect's data; for ZOOM the target rectangle
	 * @param progress from 0 at the start to 1 at the end
	 */
	public static AffineTransform getTransform(String effect, String option, Object data, double width, double height, float progress) {
		if (getOptions(effect) == null || !(data instanceof Rectangle2D) || width <= 0 || height <= 0) {
			return new AffineTransform();
		}
		Rectangle2D target = (Rectangle2D) data;
		double t = Math.max(0, Math.min(1, progress));
		if (BasicCanvasEffects.OUT.equals(option)) {
			t = 1 - t;
		}
		// The visible rectangle moves from the whole canvas to the target.
		double x = t * target.getX();
		double y = t * target.getY();
		double w = width + t * (target.getWidth() - width);
		double h = height + t * (target.getHeight() - height);
		AffineTransform transform = AffineTransform.getScaleInstance(width / w, height / h);
		transform.translate(-x, -y);
		return transform;
	}

	/**
	 * The transform that shows the canvas as its effect has it at the tick, from MIN_TICK to
	 * MAX_TICK; none when the effect is off, or at DEFAULT_TICK.
	 */
	public static AffineTransform getTransform(VisualCanvas canvas, float tick) {
		ManagedCanvasAnimation a = canvas.getCanvasAnimation();
		if (a == null || !canvas.isCanvasAnimationActive() || tick < VisualCanvas.MIN_TICK) {
			return new AffineTransform();
		}
		return getTransform(a.getName(), a.getOption(), a.getData(), canvas.getWidth(), canvas.getHeight(),
				(tick - VisualCanvas.MIN_TICK) / (VisualCanvas.MAX_TICK - VisualCanvas.MIN_TICK));
	}
}
