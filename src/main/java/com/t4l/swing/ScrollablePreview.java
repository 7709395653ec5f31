package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Shows contents of a given size (in abstract units) in a content panel, at a zoom, with scroll
 * bars to move around them. The point of the contents shown at the middle of the content panel
 * is the center. Property changes are fired for "zoom" and "center".
 */
public abstract class ScrollablePreview extends JPanel {
	public static final String ZOOM_PROPERTY = "zoom";
	public static final String CENTER_PROPERTY = "center";

	/** The zooms that zoomIn() and zoomOut() step through. */
	static final double[] ZOOM_STEPS = { .1, .25, .5, .75, 1, 1.5, 2, 3, 4, 6, 8, 10 };

	/** For getMouseWheelDefaultBehavior: the wheel zooms (with a modifier it scrolls). */
	public static final int MOUSE_WHEEL_ZOOMS = 0;
	/** For getMouseWheelDefaultBehavior: the wheel scrolls (with a modifier it zooms). */
	public static final int MOUSE_WHEEL_SCROLLS = 1;

	JScrollBar horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	JScrollBar verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
	double zoom = 1;
	/** The "ZOOM TO ..." mode of the last setZoom(String), kept by updateZoom; or null. */
	String zoomMode = null;
	Point2D center = new Point2D.Double(0, 0);
	Insets contentInsets = new Insets(0, 0, 0, 0);
	boolean includeLineBorders = false;
	boolean scrollbarVisible = true;
	int adjustingScrollBars = 0;

	JPanel contentPanel = new JPanel(null) {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			AffineTransform screenTransform = g2.getTransform();
			AffineTransform abstractTransform = new AffineTransform(screenTransform);
			AffineTransform t = calculateTransform();
			abstractTransform.concatenate(t);
			Rectangle2D bounds = new Rectangle2D.Double(0, 0, getWidth(), getHeight());
			Rectangle clip = g.getClipBounds();
			if (clip != null)
				bounds = clip;
			try {
				bounds = t.createInverse().createTransformedShape(bounds).getBounds2D();
			} catch (NoninvertibleTransformException e) {
				bounds = new Rectangle2D.Double();
			}
			paintContents(g2, screenTransform, abstractTransform, bounds);
			g2.dispose();
			if (includeLineBorders) {
				g.setColor(Color.gray);
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}
	};

	public ScrollablePreview() {
		super(new BorderLayout());
		add(contentPanel, BorderLayout.CENTER);
		add(verticalScrollBar, BorderLayout.EAST);
		add(horizontalScrollBar, BorderLayout.SOUTH);
		AdjustmentListener scrollListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (adjustingScrollBars > 0)
					return;
				double x = center.getX();
				double y = center.getY();
				if (e.getSource() == horizontalScrollBar)
					x = (horizontalScrollBar.getValue() + horizontalScrollBar.getVisibleAmount() / 2.0 - contentInsets.left) / zoom;
				else
					y = (verticalScrollBar.getValue() + verticalScrollBar.getVisibleAmount() / 2.0 - contentInsets.top) / zoom;
				setCenter(new Point2D.Double(x, y));
			}
		};
		horizontalScrollBar.addAdjustmentListener(scrollListener);
		verticalScrollBar.addAdjustmentListener(scrollListener);
		contentPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateZoom();
				updateScrollBars();
			}
		});
		contentPanel.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				boolean modified = (e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK)) != 0;
				boolean zooms = (getMouseWheelDefaultBehavior() == MOUSE_WHEEL_ZOOMS) != modified;
				if (zooms) {
					if (e.getWheelRotation() < 0)
						zoomIn();
					else
						zoomOut();
				} else {
					JScrollBar bar = e.isShiftDown() ? horizontalScrollBar : verticalScrollBar;
					bar.setValue(bar.getValue() + e.getUnitsToScroll() * Math.max(1, bar.getVisibleAmount() / 20));
				}
			}
		});
	}

	/**
	 * Paints the contents in the content panel.
	 * @param g the graphics of the content panel.
	 * @param screenTransform the transform of g, to paint in the content panel's coordinates.
	 * @param abstractTransform the transform to paint in the coordinates of the contents.
	 * @param bounds the part of the contents to paint, in their coordinates.
	 */
	protected abstract void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds);

	/**
	 * @return the width of the contents, in abstract units.
	 */
	public abstract int getContentsWidth();

	public abstract int getContentsHeight();

	public JPanel getContentPanel() {
		return contentPanel;
	}

	public JScrollBar getHorizontalScrollBar() {
		return horizontalScrollBar;
	}

	public JScrollBar getVerticalScrollBar() {
		return verticalScrollBar;
	}

	protected void firePropertyListeners(String propertyName, Object oldValue, Object newValue) {
		firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * @return the transform from the coordinates of the contents to those of the content panel.
	 */
	public AffineTransform calculateTransform() {
		AffineTransform t = new AffineTransform();
		t.translate(contentPanel.getWidth() / 2.0, contentPanel.getHeight() / 2.0);
		t.scale(zoom, zoom);
		t.translate(-center.getX(), -center.getY());
		return t;
	}

	public Point2D transformToScreen(Point2D p) {
		return calculateTransform().transform(p, null);
	}

	public Point2D transformToAbstract(Point2D p) {
		try {
			return calculateTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e);
		}
	}

	public double getZoom() {
		return zoom;
	}

	/**
	 * Sets the zoom: 1 shows the contents at their size.
	 * @return true if the zoom changed.
	 */
	public boolean setZoom(double d) {
		zoomMode = null;
		// the "zoomMode" client property, which the zoom buttons set, is cleared, so that
		// choosing a mode again is a change
		putClientProperty("zoomMode", null);
		return applyZoom(d);
	}

	boolean applyZoom(double d) {
		if (d <= 0 || d == zoom)
			return false;
		Double old = new Double(zoom);
		zoom = d;
		updateScrollBars();
		contentPanel.repaint();
		firePropertyListeners(ZOOM_PROPERTY, old, new Double(d));
		return true;
	}

	/**
	 * Sets the zoom by a mode, kept while the preview is resized: "ZOOM TO FIT" (all the contents
	 * fit), "ZOOM TO WIDTH" (their width fits), "ZOOM TO EVERYTHING" (as to fit) or "ZOOM TO "
	 * followed by a percentage.
	 * @return true if the zoom changed.
	 */
	public boolean setZoom(String s) {
		zoomMode = s;
		double d = getZoomFor(s);
		boolean changed = applyZoom(d);
		setCenter(new Point2D.Double(getContentsWidth() / 2.0, getContentsHeight() / 2.0));
		return changed;
	}

	double getZoomFor(String s) {
		String prefix = "ZOOM TO ";
		if (!s.startsWith(prefix))
			throw new IllegalArgumentException("Unrecognized zoom: \"" + s + "\"");
		String mode = s.substring(prefix.length()).trim();
		double w = Math.max(1, contentPanel.getWidth() - contentInsets.left - contentInsets.right);
		double h = Math.max(1, contentPanel.getHeight() - contentInsets.top - contentInsets.bottom);
		double cw = Math.max(1, getContentsWidth());
		double ch = Math.max(1, getContentsHeight());
		if (mode.equals("FIT") || mode.equals("EVERYTHING"))
			return Math.min(w / cw, h / ch);
		if (mode.equals("WIDTH"))
			return w / cw;
		return Double.parseDouble(mode) / 100.0;
	}

	/**
	 * Applies the zoom mode again, for example after the preview was resized.
	 */
	public void updateZoom() {
		if (zoomMode != null && contentPanel.getWidth() > 0)
			setZoom(zoomMode);
	}

	public void zoomIn() {
		for (int a = 0; a < ZOOM_STEPS.length; a++) {
			if (ZOOM_STEPS[a] > zoom + 1e-6) {
				setZoom(ZOOM_STEPS[a]);
				return;
			}
		}
	}

	public void zoomOut() {
		for (int a = ZOOM_STEPS.length - 1; a >= 0; a--) {
			if (ZOOM_STEPS[a] < zoom - 1e-6) {
				setZoom(ZOOM_STEPS[a]);
				return;
			}
		}
	}

	/**
	 * @return MOUSE_WHEEL_ZOOMS or MOUSE_WHEEL_SCROLLS.
	 */
	public int getMouseWheelDefaultBehavior() {
		return MOUSE_WHEEL_ZOOMS;
	}

	public Point2D getCenter() {
		return (Point2D) center.clone();
	}

	/**
	 * Sets the point of the contents shown at the middle of the content panel.
	 */
	public void setCenter(Point2D p) {
		if (p.equals(center))
			return;
		Point2D old = center;
		center = new Point2D.Double(p.getX(), p.getY());
		updateScrollBars();
		contentPanel.repaint();
		firePropertyListeners(CENTER_PROPERTY, old, getCenter());
	}

	void updateScrollBars() {
		adjustingScrollBars++;
		try {
			setScrollBar(horizontalScrollBar, getContentsWidth(), contentInsets.left, contentInsets.right, contentPanel.getWidth(), center.getX());
			setScrollBar(verticalScrollBar, getContentsHeight(), contentInsets.top, contentInsets.bottom, contentPanel.getHeight(), center.getY());
		} finally {
			adjustingScrollBars--;
		}
	}

	/**
	 * The scroll bar's range is the zoomed contents with the insets around them; its value is
	 * where the view starts in that range.
	 */
	void setScrollBar(JScrollBar bar, int contentsSize, int leadingInset, int trailingInset, int viewSize, double centerValue) {
		int total = (int) (contentsSize * zoom) + leadingInset + trailingInset;
		int value = (int) Math.round(centerValue * zoom + leadingInset - viewSize / 2.0);
		int max = Math.max(total, value + viewSize);
		int min = Math.min(0, value);
		bar.setValues(value, viewSize, min, max);
		bar.setBlockIncrement(Math.max(1, viewSize * 9 / 10));
		bar.setUnitIncrement(Math.max(1, viewSize / 20));
		bar.setVisible(scrollbarVisible && total > viewSize);
	}

	public void setContentInsets(Insets i) {
		contentInsets = (Insets) i.clone();
		updateZoom();
		updateScrollBars();
	}

	/**
	 * Whether a gray line is drawn around the content panel.
	 */
	public void setIncludeLineBorders(boolean b) {
		includeLineBorders = b;
		contentPanel.repaint();
	}

	public void setScrollbarVisible(boolean b) {
		scrollbarVisible = b;
		updateScrollBars();
		revalidate();
	}
}
