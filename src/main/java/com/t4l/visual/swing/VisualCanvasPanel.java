package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Hyperlink;
import com.t4l.swing.MeasuredScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.VisualBubbleControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualCropControls;
import com.t4l.visual.controls.VisualHTMLTextControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTableControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.listeners.AbstractModeListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The editing view of one canvas. It paints the canvas (and, for a page, whatever else
 * getVisualComponents returns), then the controls of the selection, and hands the mouse and key
 * events of its content panel first to its controls, then to the listener of the current mode,
 * and otherwise selects and moves members itself. In PLAYBACK_MODE clicks follow links, and the
 * members under the mouse show their rollover and pressed looks.
 */
public class VisualCanvasPanel extends MeasuredScrollablePreview {

	public static final int NO_MODE = 0;
	public static final int PLAYBACK_MODE = 1;
	public static final int MARQUEE_MODE = 2;
	public static final int FREEHAND_MODE = 3;
	public static final int POLYGON_MODE = 4;
	public static final int SHAPE_MODE = 5;
	public static final int CROPPING_MODE = 6;
	public static final int EYEDROPPER_MODE = 7;
	public static final int PAN_AND_ZOOM_MODE = 8;

	/** When true each panel registers a MarqueeListener with its document editor. */
	public static boolean ADD_MARQUEE_LISTENER = true;

	/** The key under which the document root keeps the panel showing it. */
	public static final String PANEL_KEY = "visual.canvas.panel";

	protected VisualDocumentEditor docEditor;

	/** The VisualComponentControls, asked from last to first. */
	protected Vector controls = new Vector();

	/** The mode listeners, asked after the controls. */
	protected Vector modeListeners = new Vector();

	protected Component contents;

	public AbstractModeListener.PanAndZoomMode panAndZoomListener;

	VisualCanvas canvas;
	int mode = NO_MODE;
	VisualShape shape;
	AbstractAction action;
	boolean clippingCanvas = false;
	float dragAlpha = 0.5f;
	Vector history = new Vector();
	InputMethodRequests inputMethodRequests;
	NormalVCPListener normalListener;
	/** Where the mouse is while playing (abstract coordinates), or null; and whether it is pressed. */
	Point2D mouseLocation;
	boolean mousePressed;
	/** When the page shown while playing opened: its members' motion paths are timed from it. */
	long playStart;
	/** While playing, repaints a page whose members move along motion paths. */
	Timer motionTimer = new Timer(1000 / 30, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (isMoving()) contents.repaint();
		}
	});

	public VisualCanvasPanel(VisualDocumentEditor docEditor) {
		this(docEditor, null);
	}

	public VisualCanvasPanel(VisualDocumentEditor docEditor, VisualCanvas canvas) {
		this.docEditor = docEditor;
		synchronized (panels) {
			panels.add(new java.lang.ref.WeakReference(this));
		}
		contents = getContentPanel();
		panAndZoomListener = new AbstractModeListener.PanAndZoomMode(this);
		modeListeners.add(panAndZoomListener);
		modeListeners.add(new AbstractModeListener.ShapeAddingMode(this, FREEHAND_MODE));
		modeListeners.add(new AbstractModeListener.ShapeAddingMode(this, POLYGON_MODE));
		modeListeners.add(new AbstractModeListener.ShapeAddingMode(this, SHAPE_MODE));
		modeListeners.add(new AbstractModeListener.EyedropperMode(this));
		if (ADD_MARQUEE_LISTENER) {
			MarqueeListener marquee = new MarqueeListener(this);
			modeListeners.add(marquee);
			docEditor.set("com.t4l.visual.controls.MarqueeListener", marquee);
		}

		controls.add(new VisualTransformControls(this, docEditor, true));
		controls.add(new VisualShapeControls(this, docEditor));
		controls.add(new VisualPaintControls(this, docEditor));
		controls.add(new VisualPathControls(this));
		controls.add(new VisualCropControls(this));
		controls.add(new VisualTableControls(this, docEditor));
		controls.add(new VisualBubbleControls(this, docEditor));
		controls.add(new VisualHTMLTextControls(this, docEditor));
		controls.add(new VisualTextControls(this, docEditor));

		normalListener = new NormalVCPListener(this);
		docEditor.set(NormalVCPListener.KEY, normalListener);
		Dispatcher handler = new Dispatcher();
		contents.addMouseListener(handler);
		contents.addMouseMotionListener(handler);
		contents.addKeyListener(handler);
		contents.setFocusable(true);
		docEditor.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				contents.repaint();
			}
		});
		if (canvas != null) setCanvas(canvas, false);
	}

	// PRAGMA MARK: document

	public VisualDocumentEditor getDocumentEditor() {
		return docEditor;
	}

	public SelectionModel getSelectionModel() {
		return docEditor.getSelectionModel();
	}

	public ActionManager getActionManager() {
		return docEditor.getActionManager();
	}

	/** The application frame holding this panel, or null. */
	public ApplicationFrame getApplicationFrame() {
		JFrame f = docEditor.getRootFrame();
		return f instanceof ApplicationFrame ? (ApplicationFrame) f : null;
	}

	public VisualComponentControls[] getVisualComponentControls() {
		return (VisualComponentControls[]) controls.toArray(new VisualComponentControls[controls.size()]);
	}

	/** The mode listeners of this panel. */
	public AbstractModeListener[] getModeListeners() {
		return (AbstractModeListener[]) modeListeners.toArray(new AbstractModeListener[modeListeners.size()]);
	}

	// PRAGMA MARK: canvas

	public VisualCanvas getCanvas() {
		return canvas;
	}

	public void setCanvas(VisualCanvas c) {
		setCanvas(c, true);
	}

	/**
	 * Shows the canvas. With appendToHistory the canvas shown before is remembered for goBack.
	 * With automatic caching the canvas left is cached and the new one is painted live.
	 */
	public void setCanvas(VisualCanvas c, boolean appendToHistory) {
		VisualCanvas old = canvas;
		if (old == c) return;
		AbstractModeListener.ShapeAddingMode[] modes = AbstractModeListener.ShapeAddingMode.get(this);
		for (int i = 0; i < modes.length; i++) {
			modes[i].commitShape();
		}
		if (appendToHistory && old != null) history.add(old);
		canvas = c;
		if (isAutomaticCaching()) {
			if (old != null) old.cache();
			if (c != null) c.uncache();
		}
		if (c != null && c.getDocument() != null && c.getDocument().getRoot() != null) {
			c.getDocument().getRoot().setTransientValue(PANEL_KEY, this);
		}
		if (c != null) {
			setGuides(c.getGuides());
			setResolution(c.getResolution());
		}
		firePropertyChange("VisualCanvas Property", old, c);
		playStart = System.currentTimeMillis();
		if (getMode() == PLAYBACK_MODE) processHeavyweightComponents();
		revalidate();
		repaint();
	}

	/** Shows the canvas shown before the current one; false when there is none. */
	public boolean goBack() {
		if (history.size() == 0) return false;
		VisualCanvas c = (VisualCanvas) history.remove(history.size() - 1);
		setCanvas(c, false);
		return true;
	}

	public int getContentsWidth() {
		return canvas == null ? -1 : canvas.getWidth();
	}

	public int getContentsHeight() {
		return canvas == null ? -1 : canvas.getHeight();
	}

	/**
	 * What this panel paints and hit tests, back to front: the canvas and, unless canvasOnly, its
	 * members, or the whole page the document editor makes of it (with the master pages it shows).
	 */
	protected VisualComponent[] getVisualComponents(boolean canvasOnly) {
		if (canvas == null) return new VisualComponent[0];
		if (canvasOnly) return new VisualComponent[] { canvas };
		int[] page = docEditor.getDocument() == null ? new int[0] : docEditor.getPageIndexForComponent(canvas);
		if (page.length > 0) return docEditor.getPage(page[0]);
		Vector v = new Vector();
		v.add(canvas);
		for (int i = 0; i < canvas.getChildCount(); i++) {
			v.add(canvas.getChildAt(i));
		}
		return (VisualComponent[]) v.toArray(new VisualComponent[v.size()]);
	}

	/** Whether the canvas left is cached and the canvas shown is uncached by setCanvas. */
	public boolean isAutomaticCaching() {
		return true;
	}

	public void setClippingCanvas(boolean b) {
		clippingCanvas = b;
		repaint();
	}

	/** The opacity of members while they are dragged. */
	public void setDragAlpha(float f) {
		dragAlpha = f;
	}

	public boolean isDraggingOffscreenEnabled() {
		return !clippingCanvas;
	}

	// PRAGMA MARK: modes

	public int getMode() {
		return mode;
	}

	public void setMode(int newMode) {
		setMode(newMode, true);
	}

	/**
	 * @param notify whether the "mode" property change is fired, as tool buttons follow it.
	 */
	public void setMode(int newMode, boolean notify) {
		int old = getMode();
		if (old == newMode) return;
		mode = newMode;
		AbstractModeListener[] l = getModeListeners();
		for (int i = 0; i < l.length; i++) {
			l[i].modeChanged(old, newMode);
		}
		if (notify) firePropertyChange("mode", old, newMode);
		if (old == PLAYBACK_MODE || newMode == PLAYBACK_MODE) processHeavyweightComponents();
		if (newMode == PLAYBACK_MODE) {
			playStart = System.currentTimeMillis();
			motionTimer.start();
		} else {
			motionTimer.stop();
		}
		repaint();
	}

	/** The tool action that chose the current mode. */
	public void setAction(AbstractAction a) {
		AbstractAction old = action;
		action = a;
		firePropertyChange("action", old, a);
	}

	public AbstractAction getAction() {
		return action;
	}

	/** The shape that SHAPE_MODE draws. */
	public VisualShape getShape() {
		return shape;
	}

	public void setShape(VisualShape s) {
		VisualShape old = shape;
		shape = s;
		firePropertyChange("shape change", old, s);
	}

	/** Chooses the shape to draw and enters SHAPE_MODE. */
	public void setShapeMode(VisualShape s) {
		setShape(s);
		setMode(SHAPE_MODE);
	}

	/** The shape being drawn in the current drawing mode, or null. */
	public VisualMember getModeShape() {
		AbstractModeListener.ShapeAddingMode[] modes = AbstractModeListener.ShapeAddingMode.get(this);
		for (int i = 0; i < modes.length; i++) {
			if (modes[i].getMode() == getMode()) return modes[i].getDrawnShape();
		}
		return null;
	}

	public boolean isPlaybackMode() {
		return getMode() == PLAYBACK_MODE;
	}

	/** Whether the controls draw handles for the member; never while playing. */
	public boolean isDrawingHandles(VisualMember m) {
		return getMode() != PLAYBACK_MODE && !m.isLocked();
	}

	// PRAGMA MARK: edit commands

	private boolean offer(int command) {
		VisualComponentControls[] c = getVisualComponentControls();
		for (int i = c.length - 1; i >= 0; i--) {
			boolean b;
			switch (command) {
				case 0: b = c[i].copySelection(); break;
				case 1: b = c[i].cutSelection(); break;
				case 2: b = c[i].pasteFromClipboard(); break;
				case 3: b = c[i].deleteSelection(); break;
				case 4: b = c[i].selectAll(); break;
				case 5: b = c[i].unselect(); break;
				default: b = c[i].duplicateSelection();
			}
			if (b) return true;
		}
		return false;
	}

	public boolean copySelection() {
		return offer(0);
	}

	public boolean cutSelection() {
		return offer(1);
	}

	public boolean pasteFromClipboard() {
		return offer(2);
	}

	public boolean deleteSelection() {
		return offer(3);
	}

	public boolean selectAll() {
		return offer(4);
	}

	public boolean unselect() {
		return offer(5);
	}

	public boolean duplicateSelection() {
		return duplicateSelection(docEditor, true);
	}

	/** Offers the duplicate to the controls; false leaves it to the document. */
	public boolean duplicateSelection(DocumentEditor editor, boolean offset) {
		return offer(6);
	}

	/** Every panel made, so that all of them can be refreshed at once. */
	private static final Vector panels = new Vector();

	/**
	 * Repaints the text of every open panel from scratch, so that what a spell check changed or
	 * marked shows at once.
	 */
	public static void checkCanvasesSpelling() {
		synchronized (panels) {
			for (int i = panels.size() - 1; i >= 0; i--) {
				VisualCanvasPanel vcp = (VisualCanvasPanel) ((java.lang.ref.WeakReference) panels.get(i)).get();
				if (vcp == null) {
					panels.remove(i);
				} else if (vcp.canvas != null) {
					DocumentNode[] n = vcp.canvas.getChildArray();
					for (int k = 0; k < n.length; k++) {
						if (n[k] instanceof VisualComponent) ((VisualComponent) n[k]).setDirty(true);
					}
					vcp.clearCache();
				}
			}
		}
	}

	/** Called on a member that is dropped or drawn here before it is added. */
	public void filterCoolShape(VisualMember m) {
		if (m instanceof VisualShape && ((VisualShape) m).getVectorizer() == null) {
			((VisualShape) m).setFinished(true);
		}
	}

	// PRAGMA MARK: links

	/**
	 * Follows a link: a page is shown and selected, a file or address is opened, an e-mail
	 * address is written to.
	 */
	public void gotoLink(Hyperlink link) {
		if (link == null) return;
		Object obj = link.getResolvedObject(canvas);
		if (obj instanceof VisualCanvas) {
			setCanvas((VisualCanvas) obj, true);
			getSelectionModel().setSingleSelection((VisualCanvas) obj);
		} else if (obj instanceof File) {
			OSTricks.openFile((File) obj);
		} else if (obj instanceof URL) {
			OSTricks.openURL((URL) obj);
		} else if (obj != null) {
			String s = obj.toString();
			if (link.getType() == Hyperlink.TYPE_MAILTO && !s.startsWith("mailto:")) s = "mailto:" + s;
			OSTricks.openURL(s);
		}
	}

	// PRAGMA MARK: hit testing

	/**
	 * The component at p (abstract coordinates), topmost first.
	 *
	 * @param includeCanvas return the canvas when no member is hit.
	 * @param depth how many levels of members to look into; 0 returns top-level members.
	 * @param includeLocked whether locked members can be hit.
	 * @param includeInvisible whether invisible members can be hit.
	 * @param includeControls whether a point on the controls of a selected member hits it.
	 * @param selectedOnly whether only selected members can be hit.
	 */
	public VisualComponent getComponentAtPoint(Point2D p, boolean includeCanvas, int depth, boolean includeLocked,
			boolean includeInvisible, boolean includeControls, boolean selectedOnly) {
		if (p == null) return null;
		VisualComponent[] v = getVisualComponents(false);
		VisualComponentControls[] c = getVisualComponentControls();
		for (int i = v.length - 1; i >= 0; i--) {
			if (!(v[i] instanceof VisualMember)) continue;
			VisualMember m = (VisualMember) v[i];
			if (m.getCanvas() != canvas) continue;
			if (selectedOnly && !getSelectionModel().contains(m)) continue;
			if (!includeLocked && m.isLocked()) continue;
			boolean hit = m.contains(p, includeInvisible);
			for (int k = 0; !hit && includeControls && k < c.length; k++) {
				hit = getSelectionModel().contains(m) && c[k].contains(m, p);
			}
			if (hit) return descend(m, p, depth, includeLocked, includeInvisible);
		}
		return includeCanvas ? canvas : null;
	}

	private VisualMember descend(VisualMember m, Point2D p, int depth, boolean includeLocked, boolean includeInvisible) {
		if (depth <= 0) return m;
		Point2D local = m.getInverseTransform().transform(p, null);
		for (int i = m.getChildCount() - 1; i >= 0; i--) {
			DocumentNode n = m.getChildAt(i);
			if (n instanceof VisualMember) {
				VisualMember child = (VisualMember) n;
				if ((includeLocked || !child.isLocked()) && child.contains(local, includeInvisible)) {
					return descend(child, local, depth - 1, includeLocked, includeInvisible);
				}
			}
		}
		return m;
	}

	// PRAGMA MARK: painting

	/** Caches the painted canvas at the current transform, dropped by clearCache. */
	private java.awt.image.BufferedImage cachedImage;
	private AffineTransform cachedTransform;
	private VisualCanvas cachedCanvas;

	public void clearCache() {
		cachedImage = null;
		cachedCanvas = null;
		if (contents != null) contents.repaint();
	}

	/** Whether paintCanvas may paint from an image kept since the last change. */
	protected boolean shouldUseCachingInPaintCanvas() {
		return getMode() != PLAYBACK_MODE;
	}

	/** Whether the canvas border is painted over the members rather than under them. */
	public boolean isDrawingBorderOnTop() {
		return false;
	}

	private AffineTransform lastScreenTransform = new AffineTransform();
	private AffineTransform lastAbstractTransform;

	/** The transform of the content panel's graphics at the last paint. */
	public AffineTransform getScreenTransform() {
		return new AffineTransform(lastScreenTransform);
	}

	/** The transform the canvas was last painted with: the screen transform and the zoom. */
	public AffineTransform getRendererTransform() {
		if (lastAbstractTransform != null) return new AffineTransform(lastAbstractTransform);
		AffineTransform t = getScreenTransform();
		t.concatenate(calculateTransform());
		return t;
	}

	/** The bounds of the rectangle (abstract coordinates) on the content panel. */
	public Rectangle2D transformToScreen(Rectangle2D r) {
		return calculateTransform().createTransformedShape(r).getBounds2D();
	}

	/** The color around the canvas. */
	public void setPanelBackground(Color c) {
		setBackground(c);
		getContentPanel().setBackground(c);
		repaint();
	}

	/**
	 * While playing, puts the native component of each heavyweight member of the canvas over the
	 * member's bounds; otherwise takes them away and lets the members go of them.
	 */
	public void processHeavyweightComponents() {
		java.awt.Container panel = getContentPanel();
		java.awt.Component[] shown = panel.getComponents();
		for (int i = 0; i < shown.length; i++) {
			panel.remove(shown[i]);
		}
		VisualComponent[] v = getVisualComponents(false);
		for (int i = 0; i < v.length; i++) {
			if (!(v[i] instanceof HeavyweightVisualMember)) continue;
			HeavyweightVisualMember m = (HeavyweightVisualMember) v[i];
			if (getMode() != PLAYBACK_MODE) {
				m.disposeHeavyweightComponent();
				continue;
			}
			java.awt.Component c = m.getHeavyweightComponent(true);
			if (c == null) continue;
			c.setBounds(transformToScreen(m.getBounds()).getBounds());
			panel.add(c);
		}
		panel.validate();
		panel.repaint();
	}

	/** Whether the event asks for a contextual menu: the platform's trigger or a right click. */
	public static boolean isPopupTrigger(MouseEvent e) {
		return e.isPopupTrigger() || (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isRightMouseButton(e))
				|| (OSTricks.usingMac && e.getID() == MouseEvent.MOUSE_PRESSED && e.isControlDown());
	}

	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds) {
		lastScreenTransform = new AffineTransform(screenTransform);
		lastAbstractTransform = new AffineTransform(abstractTransform);
		paintCanvas(canvas, g, screenTransform, abstractTransform, bounds);
		if (canvas == null) return;
		if (getMode() != PLAYBACK_MODE) {
			VisualComponentControls[] c = getVisualComponentControls();
			DocumentNode[] selection = getSelectionModel().getSelection();
			for (int j = 0; j < selection.length; j++) {
				if (selection[j] instanceof VisualComponent && ((VisualComponent) selection[j]).getCanvas() == canvas) {
					normalListener.paint(g, (VisualComponent) selection[j], VisualComponent.DEFAULT_TICK, this, screenTransform, abstractTransform);
				}
			}
			for (int i = 0; i < c.length; i++) {
				g.setTransform(abstractTransform);
				c[i].paint(g, null, screenTransform, abstractTransform);
			}
			AbstractModeListener[] l = getModeListeners();
			for (int i = 0; i < l.length; i++) {
				if (l[i].isActive()) {
					g.setTransform(abstractTransform);
					l[i].paint(g, screenTransform, abstractTransform);
				}
			}
		}
		paintGuides(g, screenTransform, abstractTransform);
	}

	protected void paintCanvas(VisualCanvas c, Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds) {
		float tick = getMode() == PLAYBACK_MODE && isMoving() ? (System.currentTimeMillis() - playStart) / 1000f
				: VisualComponent.DEFAULT_TICK;
		paintCanvas(c, tick, g, screenTransform, abstractTransform, bounds);
	}

	/** Whether a member of the page shown moves along a motion path. */
	boolean isMoving() {
		VisualComponent[] v = getVisualComponents(false);
		for (int i = 0; i < v.length; i++) {
			for (int j = 0; j < v[i].getChildCount(); j++) {
				Object m = v[i].getChildAt(j);
				if (m instanceof VisualMember && ((VisualMember) m).getValue(VisualMember.OBJECT_ANIMATION_SEQUENCE) != null
						&& ((VisualMember) m).getObjectAnimationSequence().isEnabled()) return true;
			}
		}
		return false;
	}

	/** Paints what getVisualComponents returns at the tick, and the canvas border. */
	protected void paintCanvas(VisualCanvas c, float tick, Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds) {
		if (c == null) return;
		if (!isDrawingBorderOnTop()) paintCanvasBorder(g, c, screenTransform, abstractTransform);
		Shape oldClip = g.getClip();
		if (clippingCanvas) {
			g.setTransform(abstractTransform);
			g.clip(c.getBounds());
		}
		if (shouldUseCachingInPaintCanvas() && tick == VisualComponent.DEFAULT_TICK && !c.isAnimated()) {
			paintCached(c, g, screenTransform, abstractTransform);
		} else {
			g.setTransform(abstractTransform);
			g.setRenderingHints(VisualComponent.getRenderingHints(getMode() != PLAYBACK_MODE));
			if (getMode() == PLAYBACK_MODE && mouseLocation != null) {
				g.setRenderingHint(VisualComponent.KEY_MOUSE_LOCATION, mouseLocation);
				g.setRenderingHint(VisualComponent.KEY_MOUSE_PRESSED, Boolean.valueOf(mousePressed));
			}
			paintComponents(c, tick, g);
		}
		g.setTransform(screenTransform);
		g.setClip(oldClip);
		if (isDrawingBorderOnTop()) paintCanvasBorder(g, c, screenTransform, abstractTransform);
	}

	private void paintComponents(VisualCanvas c, float tick, Graphics2D g) {
		VisualComponent[] v = c == canvas ? getVisualComponents(false) : new VisualComponent[] { c };
		// while editing, members draw their controls: a text box its caret, selection and spelling marks
		if (getMode() != PLAYBACK_MODE) g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		for (int i = 0; i < v.length; i++) {
			if (v[i] instanceof VisualCanvas) {
				((VisualCanvas) v[i]).paint(tick, g, true);
			}
		}
	}

	private void paintCached(VisualCanvas c, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		AffineTransform t = new AffineTransform(screenTransform);
		try {
			t = screenTransform.createInverse();
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			t = new AffineTransform();
		}
		t.concatenate(abstractTransform);
		Rectangle r = t.createTransformedShape(c.getBounds()).getBounds();
		if (r.width <= 0 || r.height <= 0) return;
		if (cachedImage == null || cachedCanvas != c || !t.equals(cachedTransform)
				|| cachedImage.getWidth() != r.width || cachedImage.getHeight() != r.height) {
			cachedImage = new java.awt.image.BufferedImage(r.width, r.height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = cachedImage.createGraphics();
			g2.translate(-r.x, -r.y);
			g2.transform(t);
			g2.setRenderingHints(VisualComponent.getRenderingHints(true));
			paintComponents(c, VisualComponent.DEFAULT_TICK, g2);
			g2.dispose();
			cachedTransform = t;
			cachedCanvas = c;
		}
		g.setTransform(screenTransform);
		g.drawImage(cachedImage, r.x, r.y, null);
	}

	/** Outlines the canvas in screen pixels. */
	protected void paintCanvasBorder(Graphics2D g, VisualCanvas c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c == null) return;
		Shape s = abstractTransform.createTransformedShape(c.getBounds());
		g.setTransform(new AffineTransform());
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.gray);
		g.draw(s.getBounds());
		g.setTransform(screenTransform);
	}

	// PRAGMA MARK: repainting

	private final Repaintable repaintable = new Repaintable() {
		public Rectangle getBounds(Object[] obj) {
			Rectangle2D r = null;
			for (int i = 0; obj != null && i < obj.length; i++) {
				if (obj[i] instanceof VisualComponent) {
					Rectangle2D b = ((VisualComponent) obj[i]).getBounds();
					if (r == null) r = (Rectangle2D) b.clone();
					else r.add(b);
				}
			}
			if (r == null) return null;
			Rectangle s = calculateTransform().createTransformedShape(r).getBounds();
			s.grow(10, 10);
			return s;
		}

		public void repaint(Object obj) {
			repaint(new Object[] { obj });
		}

		public void repaint(Object[] obj) {
			Rectangle r = getBounds(obj);
			cachedImage = null;
			if (r == null) contents.repaint();
			else contents.repaint(r.x, r.y, r.width, r.height);
		}

		public void repaint(Rectangle r) {
			cachedImage = null;
			contents.repaint(r.x, r.y, r.width, r.height);
		}

		public void repaintAll() {
			clearCache();
		}
	};

	public Repaintable getRepaintable() {
		return repaintable;
	}

	// PRAGMA MARK: input

	public void setContentInputMethodRequests(InputMethodRequests r) {
		inputMethodRequests = r;
	}

	public InputMethodRequests getInputMethodRequests() {
		return inputMethodRequests != null ? inputMethodRequests : super.getInputMethodRequests();
	}

	/** Shows the menu for the component; false when there is none. */
	public boolean showContextualMenu(int mode, VisualComponent c, MouseEvent e) {
		return false;
	}

	/** Whether a popup menu shown over this panel is open. */
	public boolean isPopupVisible() {
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		return path.length > 0 && path[0] instanceof JPopupMenu
				&& SwingUtilities.isDescendingFrom(((JPopupMenu) path[0]).getInvoker(), this);
	}

	/**
	 * Passes each event of the content panel to the normal listener, or in CROPPING_MODE to the
	 * crop controls, which hand on what they do not use.
	 */
	class Dispatcher implements MouseListener, MouseMotionListener, KeyListener {
		/** While playing, the members under the mouse show their rollover or pressed look. */
		private void follow(MouseEvent e) {
			if (getMode() != PLAYBACK_MODE) return;
			mouseLocation = e.getID() == MouseEvent.MOUSE_EXITED ? null : transformToAbstract(e.getPoint());
			mousePressed = e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_DRAGGED;
			contents.repaint();
		}

		private Object target() {
			if (getMode() == CROPPING_MODE) {
				for (int i = 0; i < controls.size(); i++) {
					if (controls.get(i) instanceof VisualCropControls) return controls.get(i);
				}
			}
			return normalListener;
		}

		public void mousePressed(MouseEvent e) {
			follow(e);
			((MouseListener) target()).mousePressed(e);
		}

		public void mouseReleased(MouseEvent e) {
			follow(e);
			((MouseListener) target()).mouseReleased(e);
		}

		public void mouseClicked(MouseEvent e) {
			((MouseListener) target()).mouseClicked(e);
		}

		public void mouseEntered(MouseEvent e) {
			follow(e);
			((MouseListener) target()).mouseEntered(e);
		}

		public void mouseExited(MouseEvent e) {
			follow(e);
			((MouseListener) target()).mouseExited(e);
		}

		public void mouseDragged(MouseEvent e) {
			follow(e);
			((MouseMotionListener) target()).mouseDragged(e);
		}

		public void mouseMoved(MouseEvent e) {
			follow(e);
			((MouseMotionListener) target()).mouseMoved(e);
		}

		public void keyPressed(KeyEvent e) {
			((KeyListener) target()).keyPressed(e);
		}

		public void keyReleased(KeyEvent e) {
			((KeyListener) target()).keyReleased(e);
		}

		public void keyTyped(KeyEvent e) {
			((KeyListener) target()).keyTyped(e);
		}
	}
}
