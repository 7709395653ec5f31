package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Paints the transitions it supports; the TransitionManager hands each call to the renderer that
 * claimed the transition.
 */
public interface TransitionRenderer {
	/**
	 * @param includeRasterTransitions whether transitions that need the pixels of the images are
	 * listed too.
	 */
	public Transition[] getTransitions(boolean includeRasterTransitions);

	/**
	 * 0 for a fast transition; higher values are slower.
	 */
	public int getEstimatedPerformance(Transition transition, TransitionOption options);

	public boolean isOpaque(Transition transition, TransitionOption options);

	public void prepareTransition(Transition transition, TransitionOption options, Dimension size);

	public void finishedTransition(Transition transition, TransitionOption options, Dimension size);

	/**
	 * Paints the transition from image0 to image1 at progress 0 to 1.
	 * @return the area that changed.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage image0, BufferedImage image1,
			Transition transition, TransitionOption options, float progress, boolean drawEntireImage);

	public Rectangle paintTransition(Graphics2D g, Paintable image0, Paintable image1,
			Transition transition, TransitionOption options, float progress, boolean drawEntireImage);
}
