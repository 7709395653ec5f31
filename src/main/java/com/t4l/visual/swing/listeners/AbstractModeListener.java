package com.t4l.visual.swing.listeners;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.HasStroke;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

/**
 * Handles the events of a VisualCanvasPanel while it is in one mode: the panel asks the
 * listener of its current mode after its controls.
 */
public abstract class AbstractModeListener {

	protected final VisualCanvasPanel vcp;

	protected AbstractModeListener(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	/** The panel mode this listener serves. */
	public abstract int getMode();

	public boolean isActive() {
		return vcp.getMode() == getMode();
	}

	/**
	 * @param p the event's point in abstract coordinates, or null for key events.
	 * @return true if the event was consumed.
	 */
	public abstract boolean processEvent(AWTEvent e, Point2D p);

	/** Paints what the mode shows over the canvas; g uses the abstract transform. */
	public abstract void paint(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform);

	/** Called when the panel changes mode. */
	public void modeChanged(int oldMode, int newMode) {
	}

	protected static final BasicStroke THIN = new BasicStroke(0);

	/**
	 * Draws shapes: FREEHAND_MODE follows the mouse while it is pressed, POLYGON_MODE adds a
	 * corner per click and ends on a double click or Enter, SHAPE_MODE stretches the panel's shape
	 * over the dragged rectangle. The shape is added to the canvas unfinished when drawing starts
	 * and finished by commitShape; it takes the fill and stroke the editors recorded.
	 */
	public static class ShapeAddingMode extends AbstractModeListener {
		final int mode;
		VisualShape drawn;
		Vectorizer vectorizer;
		Point2D start;
		Point2D mouse;

		public ShapeAddingMode(VisualCanvasPanel vcp, int mode) {
			super(vcp);
			this.mode = mode;
		}

		public int getMode() {
			return mode;
		}

		/** The drawing modes of the panel. */
		public static ShapeAddingMode[] get(VisualCanvasPanel vcp) {
			AbstractModeListener[] l = vcp.getModeListeners();
			Vector v = new Vector();
			for (int i = 0; i < l.length; i++) {
				if (l[i] instanceof ShapeAddingMode) v.add(l[i]);
			}
			return (ShapeAddingMode[]) v.toArray(new ShapeAddingMode[v.size()]);
		}

		/** Gives the shapes being drawn the fill and stroke the editors recorded. */
		public static void refreshAttributesFromEditors(VisualCanvasPanel vcp) {
			ShapeAddingMode[] m = get(vcp);
			for (int i = 0; i < m.length; i++) {
				if (m[i].drawn != null) {
					m[i].assignAttributes(m[i].drawn);
					vcp.getRepaintable().repaint(m[i].drawn);
				}
			}
		}

		/** The shape being drawn, or null. */
		public VisualShape getDrawnShape() {
			return drawn;
		}

		void assignAttributes(VisualShape s) {
			FillableEditor.assignRecordedPaint(s, vcp);
			// an arrow keeps its own stroke, and so its heads, also when the program adds it;
			// another shape keeps its own until a stroke is recorded
			if (s.getStroke() instanceof ArrowStroke) s.setTransientValue("should not reassign", Boolean.TRUE);
			HasStroke stroke = BasicStrokeEditor.getRecordedStroke(vcp, false);
			if (stroke != null && !(s.getStroke() instanceof ArrowStroke)) {
				s.setStroke(stroke.getStroke());
				s.setStrokePaint(stroke.getStrokePaint());
				s.setStrokeActive(stroke.isStrokeActive());
			}
		}

		/** Finishes the shape being drawn; a shape too small to see is taken away again. */
		public void commitShape() {
			VisualShape s = drawn;
			drawn = null;
			vectorizer = null;
			start = null;
			if (s == null) return;
			Rectangle2D r = s.getBounds();
			if (r.getWidth() < 1 && r.getHeight() < 1 && s.getParent() != null) {
				s.removeFromParent();
			} else {
				s.setFinished(true);
				vcp.filterCoolShape(s);
			}
			vcp.getRepaintable().repaintAll();
		}

		public void modeChanged(int oldMode, int newMode) {
			if (oldMode == mode) commitShape();
		}

		private void begin(VisualShape s) {
			VisualCanvas canvas = vcp.getCanvas();
			if (canvas == null) return;
			s.setFinished(false);
			assignAttributes(s);
			try {
				// the selection stays as it was (the page), which keeps the frame in the drawing tool
				vcp.getActionManager().perform(new AddAction(vcp.getDocumentEditor(), canvas, s, false, 0) {
					protected void doWork() throws Exception {
						super.doWork();
						setSelectionAfterAction(getSelectionBeforeAction());
					}
				});
				drawn = s;
			} catch (LockedException e) {
				drawn = null;
			}
		}

		public boolean processEvent(AWTEvent e, Point2D p) {
			if (e instanceof KeyEvent) {
				KeyEvent k = (KeyEvent) e;
				if (k.getID() == KeyEvent.KEY_PRESSED && drawn != null
						&& (k.getKeyCode() == KeyEvent.VK_ENTER || k.getKeyCode() == KeyEvent.VK_ESCAPE)) {
					commitShape();
					return true;
				}
				return false;
			}
			if (!(e instanceof MouseEvent) || p == null) return false;
			MouseEvent m = (MouseEvent) e;
			float x = (float) p.getX(), y = (float) p.getY();
			switch (m.getID()) {
				case MouseEvent.MOUSE_PRESSED:
					if (mode == VisualCanvasPanel.FREEHAND_MODE) {
						vectorizer = new SimpleVectorizer();
						vectorizer.addPoint(x, y, m.getWhen());
						VisualShape s = new VisualShape();
						s.setVectorizer(vectorizer);
						begin(s);
					} else if (mode == VisualCanvasPanel.POLYGON_MODE) {
						if (drawn == null) {
							vectorizer = new PolygonVectorizer();
							vectorizer.addPoint(x, y, m.getWhen());
							VisualShape s = new VisualShape();
							s.setVectorizer(vectorizer);
							begin(s);
						}
						if (m.getClickCount() > 1) {
							commitShape();
						} else if (drawn != null && vectorizer.size() > 0) {
							vectorizer.addPoint(x, y, m.getWhen());
							drawn.setShape(vectorizer.getShape(), true);
						}
					} else if (mode == VisualCanvasPanel.SHAPE_MODE && vcp.getShape() != null) {
						start = p;
						VisualShape s = (VisualShape) vcp.getShape().cloneNode();
						s.setUntransformedBounds(new Rectangle2D.Float(x, y, 1, 1));
						begin(s);
					}
					return true;
				case MouseEvent.MOUSE_DRAGGED:
					if (drawn == null) return true;
					if (mode == VisualCanvasPanel.FREEHAND_MODE) {
						vectorizer.addPoint(x, y, m.getWhen());
						drawn.setShape(vectorizer.getShape(), true);
					} else if (mode == VisualCanvasPanel.SHAPE_MODE && start != null) {
						Rectangle2D r = new Rectangle2D.Double();
						r.setFrameFromDiagonal(start, p);
						if (m.isShiftDown()) {
							double side = Math.max(r.getWidth(), r.getHeight());
							r.setFrame(r.getX(), r.getY(), side, side);
						}
						drawn.setUntransformedBounds(new Rectangle2D.Double(r.getX(), r.getY(),
								Math.max(1, r.getWidth()), Math.max(1, r.getHeight())));
					}
					vcp.getRepaintable().repaintAll();
					return true;
				case MouseEvent.MOUSE_RELEASED:
					if (mode != VisualCanvasPanel.POLYGON_MODE) commitShape();
					return true;
				case MouseEvent.MOUSE_MOVED:
					if (mode == VisualCanvasPanel.POLYGON_MODE && drawn != null) {
						mouse = p;
						vcp.getRepaintable().repaintAll();
					}
					return false;
				default:
					return false;
			}
		}

		/** Shows the edge the next polygon click would add. */
		public void paint(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
			if (mode != VisualCanvasPanel.POLYGON_MODE || drawn == null || mouse == null || vectorizer.size() == 0) return;
			Point2D last = vectorizer.getPoint(vectorizer.size() - 1);
			g.setStroke(THIN);
			g.setColor(Color.gray);
			g.draw(new Line2D.Double(last, mouse));
		}
	}

	/**
	 * Shows the target rectangle of a canvas animation in PAN_AND_ZOOM_MODE: a drag inside moves
	 * it, a drag near its lower right corner resizes it keeping the canvas's proportions. Each
	 * change is reported to the property listeners as TARGET_PROPERTY.
	 */
	public static class PanAndZoomMode extends AbstractModeListener {
		public static final String TARGET_PROPERTY = "target rectangle";

		private final PropertyChangeSupport support = new PropertyChangeSupport(this);
		private Rectangle2D target;
		private boolean active;
		private Point2D lastPoint;
		private boolean resizing;

		public PanAndZoomMode(VisualCanvasPanel vcp) {
			super(vcp);
		}

		public int getMode() {
			return VisualCanvasPanel.PAN_AND_ZOOM_MODE;
		}

		/** Whether the animation the rectangle belongs to is on. */
		public boolean isActive() {
			return active && super.isActive();
		}

		public void setActive(boolean b) {
			active = b;
			vcp.getRepaintable().repaintAll();
		}

		public void addPropertyChangeListener(PropertyChangeListener l) {
			support.addPropertyChangeListener(l);
		}

		public void removePropertyChangeListener(PropertyChangeListener l) {
			support.removePropertyChangeListener(l);
		}

		public Rectangle2D getTargetRectangle() {
			return target == null ? null : (Rectangle2D) target.clone();
		}

		public void setTargetRectangle(Rectangle2D r) {
			Rectangle2D old = target;
			target = r == null ? null : (Rectangle2D) r.clone();
			support.firePropertyChange(TARGET_PROPERTY, old, getTargetRectangle());
			vcp.getRepaintable().repaintAll();
		}

		public boolean processEvent(AWTEvent e, Point2D p) {
			if (!(e instanceof MouseEvent) || p == null || target == null) return false;
			MouseEvent m = (MouseEvent) e;
			if (m.getID() == MouseEvent.MOUSE_PRESSED) {
				double tolerance = 8 / Math.max(0.01, vcp.getZoom());
				resizing = p.distance(target.getMaxX(), target.getMaxY()) < tolerance;
				lastPoint = target.contains(p) || resizing ? p : null;
				return lastPoint != null;
			} else if (m.getID() == MouseEvent.MOUSE_DRAGGED && lastPoint != null) {
				Rectangle2D r = getTargetRectangle();
				double dx = p.getX() - lastPoint.getX(), dy = p.getY() - lastPoint.getY();
				if (resizing) {
					VisualCanvas c = vcp.getCanvas();
					double ratio = c == null || c.getWidth() == 0 ? r.getHeight() / r.getWidth()
							: ((double) c.getHeight()) / c.getWidth();
					double w = Math.max(10, r.getWidth() + dx);
					r.setFrame(r.getX(), r.getY(), w, w * ratio);
				} else {
					r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
				}
				lastPoint = p;
				setTargetRectangle(r);
				return true;
			} else if (m.getID() == MouseEvent.MOUSE_RELEASED && lastPoint != null) {
				lastPoint = null;
				return true;
			}
			return false;
		}

		public void paint(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
			if (target == null) return;
			g.setStroke(THIN);
			g.setColor(Color.red);
			g.draw(target);
			double s = 6 / Math.max(0.01, vcp.getZoom());
			g.fill(new Rectangle2D.Double(target.getMaxX() - s, target.getMaxY() - s, s, s));
		}
	}

	/**
	 * In EYEDROPPER_MODE a click picks the color of the canvas under the mouse, as it is painted,
	 * and hands it to ColorObservable.immediate.
	 */
	public static class EyedropperMode extends AbstractModeListener {

		public EyedropperMode(VisualCanvasPanel vcp) {
			super(vcp);
		}

		public int getMode() {
			return VisualCanvasPanel.EYEDROPPER_MODE;
		}

		private Point2D mouse;

		public boolean processEvent(AWTEvent e, Point2D p) {
			if (e.getID() == MouseEvent.MOUSE_MOVED && p != null) {
				mouse = p;
				vcp.getRepaintable().repaintAll();
				return false;
			}
			if (e.getID() != MouseEvent.MOUSE_PRESSED || p == null || vcp.getCanvas() == null) return false;
			java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.translate(-p.getX(), -p.getY());
			vcp.getCanvas().paint(VisualCanvas.DEFAULT_TICK, g, true);
			g.dispose();
			ColorObservable.immediate.setColor(new Color(bi.getRGB(0, 0)));
			return true;
		}

		/** A cross hair on the point a click would pick from. */
		public void paint(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
			if (mouse == null) return;
			Point2D p = abstractTransform.transform(mouse, null);
			g.setTransform(new AffineTransform());
			g.setStroke(new BasicStroke(1));
			g.setColor(Color.black);
			g.drawLine((int) p.getX() - 6, (int) p.getY(), (int) p.getX() + 6, (int) p.getY());
			g.drawLine((int) p.getX(), (int) p.getY() - 6, (int) p.getX(), (int) p.getY() + 6);
			g.setTransform(abstractTransform);
		}
	}
}
