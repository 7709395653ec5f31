/*
 * Paints the built-in transitions between two images, each at a progress clamped to 0 to 1. A call
 * works on a copy of the Graphics2D. It usually paints one image over the whole frame, then the
 * other one faded, clipped, moved or scaled by that progress, and reports the whole frame as
 * changed. The option names pick the direction. Helpers save and restore the composite, clip or
 * transform they change, so later draws on the same copy start clean.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

/**
 * The transitions the programs come with: blends, pushes, wipes, splits, blinds, boxes, circles,
 * the comb and the collapse. Each paints both images over the whole frame, so all of them are opaque.
 */
public class BricTransitionRenderer implements TransitionRenderer {
	static final String DOWN = "bricTransitions.options.down";
	static final String UP = "bricTransitions.options.up";
	static final String LEFT = "bricTransitions.options.left";
	static final String RIGHT = "bricTransitions.options.right";
	static final String IN = "bricTransitions.options.in";
	static final String OUT = "bricTransitions.options.out";
	static final String HORIZONTAL_IN = "bricTransitions.options.horizontalIn";
	static final String HORIZONTAL_OUT = "bricTransitions.options.horizontalOut";
	static final String VERTICAL_IN = "bricTransitions.options.verticalIn";
	static final String VERTICAL_OUT = "bricTransitions.options.verticalOut";
	static final String OPTION_LEFT = "optionLeft";

	/**
	 * When set, the blinds offer only the directions that web pages and PDF files can show.
	 */
	public static boolean USE_LIMITED_BLINDS = false;

	public static final Transition BLEND = new Transition(Strings.getDefaultStrings(), "bricTransitions.blend", null);
	public static final Transition MOTION_BLEND = new Transition(Strings.getDefaultStrings(), "bricTransitions.motionBlend", new String[] {OUT, IN});
	public static final Transition CIRCLE = new Transition(Strings.getDefaultStrings(), "bricTransitions.circle", new String[] {OUT, IN});
	public static final Transition PUSH = new Transition(Strings.getDefaultStrings(), "bricTransitions.push", new String[] {LEFT, RIGHT, UP, DOWN});
	public static final Transition SPLIT = new Transition(Strings.getDefaultStrings(), "bricTransitions.split", new String[] {HORIZONTAL_IN, HORIZONTAL_OUT, VERTICAL_IN, VERTICAL_OUT});
	public static final Transition BLINDS_2 = new Transition(Strings.getDefaultStrings(), "bricTransitions.blinds", new String[] {RIGHT, DOWN, LEFT, UP}) {
		public TransitionOption[] getOptions() {
			TransitionOption[] all = super.getOptions();
			if (!USE_LIMITED_BLINDS)
				return all;
			// The limited blinds keep the first two options, right and down.
			return new TransitionOption[] {all[0], all[1]};
		}
	};
	public static final Transition BOX = new Transition(Strings.getDefaultStrings(), "bricTransitions.box", new String[] {IN, OUT});
	public static final Transition COMB = new Transition(Strings.getDefaultStrings(), "bricTransitions.comb", null);
	public static final Transition WIPE = new Transition(Strings.getDefaultStrings(), "bricTransitions.wipe", new String[] {RIGHT, DOWN, LEFT, UP});
	public static final Transition COLLAPSE = new Transition(Strings.getDefaultStrings(), "bricTransitions.collapse", new String[] {OPTION_LEFT});

	/**
	 * getTransitions returns these in this order.
	 */
	static final Transition[] ALL = {BLEND, MOTION_BLEND, CIRCLE, PUSH, SPLIT, BLINDS_2, BOX, COMB, WIPE, COLLAPSE};

	/**
	 * The number of strips the blinds are cut into.
	 */
	static final int BLINDS = 10;

	public Transition[] getTransitions(boolean includeRasterTransitions) {
		// A copy, so callers cannot reorder or replace the shared array. The same list is given
		// whether or not raster transitions are asked for.
		return ALL.clone();
	}

	public int getEstimatedPerformance(Transition transition, TransitionOption options) {
		return 0;
	}

	public boolean isOpaque(Transition transition, TransitionOption options) {
		return true;
	}

	/**
	 * No state is kept per size, so there is nothing to prepare or finish.
	 */
	public void prepareTransition(Transition transition, TransitionOption options, Dimension size) {
	}

	public void finishedTransition(Transition transition, TransitionOption options, Dimension size) {
	}

	public Rectangle paintTransition(Graphics2D g, BufferedImage image0, BufferedImage image1,
			Transition transition, TransitionOption options, float progress, boolean drawEntireImage) {
		// BufferedImages are wrapped so they share the Paintable code path.
		return paintTransition(g, new BufferedImagePaintable(image0), new BufferedImagePaintable(image1),
				transition, options, progress, drawEntireImage);
	}

	public Rectangle paintTransition(Graphics2D g, Paintable image0, Paintable image1,
			Transition transition, TransitionOption options, float progress, boolean drawEntireImage) {
		int w = image0.getWidth();
		int h = image0.getHeight();
		// A null option becomes an empty name, which matches no key, so every transition takes its
		// default branch. PUSH moves left, MOTION_BLEND, CIRCLE and BOX go out, SPLIT opens
		// vertically, and BLINDS and WIPE move right.
		String option = options == null ? "" : options.getName();
		// A progress of -0.2 is treated as 0 and 1.3 as 1.
		float p = Math.max(0, Math.min(1, progress));
		// This copy takes every change of transform, clip and composite. It is disposed at the
		// end, or before the throw for an unknown transition.
		Graphics2D g2 = (Graphics2D) g.create();
		if (BLEND.equals(transition)) {
			image0.paint(g2, true);
			paintFaded(g2, image1, p, null);
		} else if (MOTION_BLEND.equals(transition)) {
			// out: the old image grows as it fades; in: the new image shrinks into place
			if (IN.equals(option)) {
				image0.paint(g2, true);
				// The new image starts at 1.5 times its size and fully clear, and shrinks to its
				// own size as it becomes opaque.
				paintFaded(g2, image1, p, scaleAbout(w, h, 1.5 - .5 * p));
			} else {
				image1.paint(g2, true);
				// The old image grows from 1 to 1.5 times its size about the centre as its alpha
				// falls from 1 to 0.
				paintFaded(g2, image0, 1 - p, scaleAbout(w, h, 1 + .5 * p));
			}
		} else if (CIRCLE.equals(transition)) {
			// Half the diagonal, so a circle of this radius reaches the corners: 640 x 480 gives r
			// = 400.
			double r = Math.sqrt(w * w + h * h) / 2;
			if (IN.equals(option)) {
				image1.paint(g2, true);
				paintClipped(g2, image0, circle(w, h, r * (1 - p)));
			} else {
				image0.paint(g2, true);
				paintClipped(g2, image1, circle(w, h, r * p));
			}
		} else if (PUSH.equals(transition)) {
			// A unit direction. Any option but right, up or down pushes left.
			int dx = 0, dy = 0;
			if (RIGHT.equals(option)) dx = 1;
			else if (UP.equals(option)) dy = -1;
			else if (DOWN.equals(option)) dy = 1;
			else dx = -1;
			paintMoved(g2, image0, dx * p * w, dy * p * h);
			// The new image starts one full frame away on the opposite side. For a push right at p
			// = 0.25 with w = 640, the old image is at x = 160 and the new one at x = -480, so
			// they meet edge to edge.
			paintMoved(g2, image1, dx * (p - 1) * w, dy * (p - 1) * h);
		} else if (SPLIT.equals(transition)) {
			boolean horizontal = HORIZONTAL_IN.equals(option) || HORIZONTAL_OUT.equals(option);
			boolean in = HORIZONTAL_IN.equals(option) || VERTICAL_IN.equals(option);
			// The out band grows from the middle: h = 480 and p = 0.5 give y = 120 and a height of
			// 240.
			Rectangle band = horizontal ? new Rectangle(0, Math.round(h * (1 - p) / 2), w, Math.round(h * p))
					: new Rectangle(Math.round(w * (1 - p) / 2), 0, Math.round(w * p), h);
			if (in) {
				// the old image draws back into the middle as the new one closes in from the edges
				band = horizontal ? new Rectangle(0, Math.round(h * p / 2), w, Math.round(h * (1 - p)))
						: new Rectangle(Math.round(w * p / 2), 0, Math.round(w * (1 - p)), h);
				image1.paint(g2, true);
				paintClipped(g2, image0, band);
			} else {
				image0.paint(g2, true);
				paintClipped(g2, image1, band);
			}
		} else if (BLINDS_2.equals(transition) || WIPE.equals(transition)) {
			// A wipe is blinds with one strip, so both share this code.
			int strips = BLINDS_2.equals(transition) ? BLINDS : 1;
			Area shown = new Area();
			boolean across = !(DOWN.equals(option) || UP.equals(option));
			// Backward strips fill from their far edge. For a left option with w = 640 and 10
			// strips (64 px each) at p = 0.25, strip 0 shows x = 48 with a width of 16.
			boolean backward = LEFT.equals(option) || UP.equals(option);
			for (int i = 0; i < strips; i++) {
				if (across) {
					double x0 = (double) w * i / strips, sw = (double) w / strips;
					double x = backward ? x0 + sw * (1 - p) : x0;
					shown.add(new Area(new java.awt.geom.Rectangle2D.Double(x, 0, sw * p, h)));
				} else {
					double y0 = (double) h * i / strips, sh = (double) h / strips;
					double y = backward ? y0 + sh * (1 - p) : y0;
					shown.add(new Area(new java.awt.geom.Rectangle2D.Double(0, y, w, sh * p)));
				}
			}
			image0.paint(g2, true);
			paintClipped(g2, image1, shown);
		} else if (BOX.equals(transition)) {
			if (IN.equals(option)) {
				image1.paint(g2, true);
				paintClipped(g2, image0, box(w, h, 1 - p));
			} else {
				image0.paint(g2, true);
				paintClipped(g2, image1, box(w, h, p));
			}
		} else if (COLLAPSE.equals(transition)) {
			// the old image folds up toward the left edge, uncovering the new one
			image1.paint(g2, true);
			// At p = 1 the scale would be 0 and the old image is fully gone, so it is not painted.
			// Scaling about the origin pulls it toward the left edge.
			if (p < 1) {
				g2.scale(1 - p, 1);
				image0.paint(g2, true);
			}
		} else if (COMB.equals(transition)) {
			// This branch needs BufferedImages, so other Paintables are rasterized first.
			new CombTransition2D().paint(g2, new BufferedImage[] {toImage(image0), toImage(image1)}, new Dimension(w, h), p);
		} else {
			// Disposed here because the throw skips the dispose below.
			g2.dispose();
			throw new IllegalArgumentException("Unknown transition \"" + transition + "\"");
		}
		g2.dispose();
		// The whole frame, whatever drawEntireImage is.
		return new Rectangle(0, 0, w, h);
	}

	private static void paintFaded(Graphics2D g, Paintable image, float alpha, AffineTransform t) {
		Composite oldComposite = g.getComposite();
		AffineTransform oldTransform = g.getTransform();
		// SRC_OVER with this alpha blends the image over what is already painted.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		if (t != null)
			g.transform(t);
		image.paint(g, true);
		g.setTransform(oldTransform);
		g.setComposite(oldComposite);
	}

	private static void paintClipped(Graphics2D g, Paintable image, Shape clip) {
		Shape oldClip = g.getClip();
		// clip intersects with any clip the caller set. Restoring it lets the next draw use the
		// full area again.
		g.clip(clip);
		image.paint(g, true);
		g.setClip(oldClip);
	}

	private static void paintMoved(Graphics2D g, Paintable image, double dx, double dy) {
		AffineTransform oldTransform = g.getTransform();
		g.translate(dx, dy);
		image.paint(g, true);
		g.setTransform(oldTransform);
	}

	private static AffineTransform scaleAbout(int w, int h, double scale) {
		// Translating to the centre, scaling, then translating back keeps the centre fixed. With
		// 640 x 480 and a scale of 1.5, the corner (0, 0) lands at (-160, -120).
		AffineTransform t = AffineTransform.getTranslateInstance(w / 2.0, h / 2.0);
		t.scale(scale, scale);
		t.translate(-w / 2.0, -h / 2.0);
		return t;
	}

	private static Shape circle(int w, int h, double r) {
		return new Ellipse2D.Double(w / 2.0 - r, h / 2.0 - r, 2 * r, 2 * r);
	}

	private static Shape box(int w, int h, float fraction) {
		// Centred. A fraction of 0.5 on 640 x 480 gives (160, 120, 320, 240).
		return new java.awt.geom.Rectangle2D.Double(w * (1 - fraction) / 2, h * (1 - fraction) / 2, w * fraction, h * fraction);
	}

	private static BufferedImage toImage(Paintable p) {
		if (p instanceof BufferedImagePaintable)
			return ((BufferedImagePaintable) p).getBufferedImage();
		// Any other Paintable is painted once into a new ARGB image of its own size.
		BufferedImage bi = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		p.paint(g, true);
		g.dispose();
		return bi;
	}
}
