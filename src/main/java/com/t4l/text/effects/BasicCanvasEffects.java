package com.t4l.text.effects;

import java.awt.geom.Rectangle2D;

/**
 * The names, options and default data of the effects a whole canvas can play.
 */
public class BasicCanvasEffects {
	/** The camera moves between the whole canvas and a target rectangle. */
	public static final String ZOOM = "CanvasEffectZoom";
	/** Zooms from the whole canvas into the target. */
	public static final String IN = "CanvasEffectZoomIn";
	/** Zooms from the target out to the whole canvas. */
	public static final String OUT = "CanvasEffectZoomOut";

	/** The target of a new zoom, in canvas coordinates: the middle of a 640 x 480 canvas. */
	public static final Rectangle2D DEFAULT_ZOOM_RECTANGLE = new Rectangle2D.Double(160, 120, 320, 240);
}
