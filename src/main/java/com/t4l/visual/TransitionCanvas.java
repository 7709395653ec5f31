package com.t4l.visual;

import com.t4l.awt.Paintable;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A frame of an animation that holds no members: it plays a transition from the canvas before it
 * to the canvas after it over its duration.
 */
public class TransitionCanvas extends VisualCanvas {

	private static final long serialVersionUID = 1L;

	public static final String TRANSITION_KEY = "transition";
	public static final String TRANSITION_OPTION_KEY = "transition option";

	public TransitionCanvas(Transition transition, TransitionOption option, int width, int height) {
		super(Color.white, width, height);
		setTransition(transition);
		setTransitionOption(option);
	}

	public TransitionCanvas(TransitionCanvas c) {
		super(c);
	}

	public TransitionCanvas(StaxDocumentReader docReader, String resource, Hashtable resources,
			boolean printExceptions, FeedbackMonitor pm, Vector loadErrors) {
		super(docReader, resource, resources, printExceptions, pm, loadErrors);
	}

	public TransitionCanvas(XMLTag tag, Hashtable resources, boolean printExceptions, FeedbackMonitor pm, Vector loadErrors) {
		super(tag, resources, printExceptions, pm, loadErrors);
	}

	public String getXMLObjectType() {
		return "transitionCanvas";
	}

	public DocumentNode cloneNode() {
		return new TransitionCanvas(this);
	}

	public boolean canAcceptChild(DocumentNode n) {
		return false;
	}

	/** A transition plays from the canvas before it to the canvas after it. */
	public boolean isAnimated() {
		return getTransition() != null || super.isAnimated();
	}

	public Transition getTransition() {
		String key = (String) getValue(TRANSITION_KEY);
		if (key == null) return null;
		Transition[] t = TransitionManager.getTransitions(true);
		for (int i = 0; i < t.length; i++) {
			if (key.equals(t[i].getKey())) return t[i];
		}
		return null;
	}

	/** The frame takes the transition's name, unless it was given another. */
	public void setTransition(Transition t) {
		Transition old = getTransition();
		if (t != null && (old == null || getName().equals(old.getLocalizedName())))
			setName(t.getLocalizedName());
		setValue(TRANSITION_KEY, t == null ? null : t.getKey());
		clearThumbnails();
	}

	/** The option stored, or the transition's default option. */
	public TransitionOption getTransitionOption() {
		Transition t = getTransition();
		if (t == null) return null;
		String key = (String) getValue(TRANSITION_OPTION_KEY);
		TransitionOption[] o = t.getOptions();
		for (int i = 0; key != null && i < o.length; i++) {
			if (key.equals(o[i].getKey())) return o[i];
		}
		return t.getDefaultOption();
	}

	public void setTransitionOption(TransitionOption o) {
		setValue(TRANSITION_OPTION_KEY, o == null ? null : o.getKey());
		clearThumbnails();
	}

	/**
	 * Drops cached renderings so the transition paints live.
	 * @param includeNeighbours whether the canvases it blends between are uncached too.
	 */
	public void uncache(boolean includeNeighbours) {
		uncache();
		if (includeNeighbours) {
			VisualCanvas prev = getPreviousCanvas();
			VisualCanvas next = getNextCanvas();
			if (prev != null && !(prev instanceof TransitionCanvas)) prev.uncache();
			if (next != null && !(next instanceof TransitionCanvas)) next.uncache();
		}
	}

	/**
	 * Paints the transition between the neighbouring canvases at the tick's progress; the default
	 * tick paints the midpoint. A missing neighbour is painted as this canvas's background.
	 */
	public void paint(float tick, Graphics g1, boolean topleft, boolean includeChildren) {
		Transition t = getTransition();
		VisualCanvas prev = getPreviousCanvas();
		VisualCanvas next = getNextCanvas();
		if (t == null || (prev == null && next == null)) {
			super.paint(tick, g1, topleft, includeChildren);
			return;
		}
		float progress = tick < MIN_TICK ? 0.5f : (tick - MIN_TICK) / (float) (MAX_TICK - MIN_TICK);
		final float backgroundTick = tick;
		Paintable background = new Paintable() {
			public int getWidth() {
				return TransitionCanvas.this.getWidth();
			}

			public int getHeight() {
				return TransitionCanvas.this.getHeight();
			}

			public void paint(Graphics g, boolean topleft) {
				TransitionCanvas.super.paint(backgroundTick, g, topleft, false);
			}
		};
		Graphics2D g = (Graphics2D) g1.create();
		try {
			g.clip(getBounds());
			TransitionManager.paintTransition(g, prev == null ? background : (Paintable) prev,
					next == null ? background : (Paintable) next, t, getTransitionOption(), progress, true);
		} finally {
			g.dispose();
		}
	}
}
