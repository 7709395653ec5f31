package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.export.Exportable;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.math.UnitConversion;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.slideshow.Slide;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.CRCFakeOutputStream;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.XMLEvent;

/**
 * One page of a site or one frame of an animation: a sized surface with a background color, an
 * optional fill, and the members painted on it in child order. A frame also holds its duration
 * (cadence ticks of a time scale), its audio and its canvas animation; a page holds its page
 * transition and whether the master pages show behind and in front of it.
 */
public class VisualCanvas extends VisualComponent implements BackgroundFillable, HasOptionalFill, Serializable, Exportable, Slide {

	private static final long serialVersionUID = 1L;

	/** When true every canvas writes a preview image when it is saved. */
	public static boolean ALWAYS_INCLUDE_PREVIEW = true;

	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String BACKGROUND_KEY = "background";
	public static final String BACKGROUND_ACTIVE_KEY = "background on";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill on";
	public static final String CADENCE_KEY = "cadence";
	public static final String TIMESCALE_KEY = "timescale";
	public static final String UNITS_KEY = "units";
	public static final String RESOLUTION_KEY = "resolution";
	public static final String GRID_SIZE_KEY = "grid size";
	public static final String GRID_COLOR_KEY = "grid color";
	public static final String GRID_VISIBLE_KEY = "grid visible";
	public static final String GRID_PERMANENT_KEY = "grid permanent";
	public static final String MASTER_PAGES_ACTIVE_KEY = "masterPagesActive";
	public static final String CONSTRAIN_CHILDREN_KEY = "constrain children";
	public static final String RULERS_VISIBLE_KEY = "rulers visible";
	public static final String PAGE_TRANSITION_KEY = "page transition";
	public static final String PAGE_TRANSITION_OPTION_KEY = "page transition option";
	public static final String PAGE_TRANSITION_DURATION_KEY = "page transition duration";
	public static final String CANVAS_ANIMATION_KEY = "canvas animation";
	public static final String CANVAS_ANIMATION_ACTIVE_KEY = "canvas animation on";
	public static final String CANVAS_ANIMATION_OPTION_KEY = "canvas animation option";
	public static final String CANVAS_ANIMATION_DATA_KEY = "canvas animation target";

	public static final String GUIDES_KEY = "guides";
	private static final String LAST_MODIFIED_KEY = "last modified";
	private static final String OBJECT_ANIMATION_MGR_KEY = "object animation manager";

	/** The size a thumbnail fits in when the caller names none. */
	public static final Dimension DEFAULT_THUMBNAIL_SIZE = new Dimension(120, 90);

	/** Rendered thumbnails by tick (Integer), with the time each was made. */
	private transient Hashtable thumbnails = new Hashtable();
	private transient Hashtable thumbnailTimes = new Hashtable();

	public VisualCanvas(Paint fill, int width, int height) {
		setSupportsPreview(true);
		setValue(WIDTH_KEY, new Float(width));
		setValue(HEIGHT_KEY, new Float(height));
		setFill(fill);
		if (fill instanceof Color) {
			setBackgroundFill((Color) fill);
			setBackgroundFillActive(true);
		} else {
			setFillActive(fill != null);
		}
	}

	/**
	 * @param filled whether the color fills the canvas as its fill too.
	 */
	public VisualCanvas(Color background, int width, int height, boolean filled) {
		this(background, width, height);
		setFillActive(filled);
	}

	/** Copies the values and clones the members of the canvas given. */
	public VisualCanvas(VisualCanvas vc) {
		setSupportsPreview(true);
		assignComponent(vc, true);
	}

	/**
	 * Reads a canvas from the element the reader stands on: its properties, then each "child"
	 * element until the canvas element ends.
	 *
	 * @param resource the name of the resource that holds this canvas, or null.
	 * @param loadErrors if not null, receives the exceptions thrown while members were read; the
	 *          members that fail are left out.
	 */
	public VisualCanvas(StaxDocumentReader docReader, String resource, Hashtable resources,
			boolean printExceptions, FeedbackMonitor pm, Vector loadErrors) {
		setSupportsPreview(true);
		loadKeys(docReader, resources);
		try {
			while (docReader.hasNext()) {
				XMLEvent event = docReader.nextEvent();
				if (event.isStartElement()) {
					if (event.asStartElement().getName().getLocalPart().equals("child")) {
						try {
							DocumentNode[] n = VisualComponent.createVisualComponent(docReader, resources, printExceptions, true, pm);
							for (int i = 0; n != null && i < n.length; i++) {
								add(n[i]);
							}
						} catch (UserCancelledException e) {
							throw e;
						} catch (RuntimeException e) {
							if (printExceptions) e.printStackTrace();
							if (loadErrors != null) loadErrors.add(e);
						}
					}
					continue;
				}
				if (event.isEndElement()) {
					EndElement ee = event.asEndElement();
					if (ee.getName().getLocalPart().equals("child")) {
						break;
					}
				}
			}
		} catch (XMLStreamException e) {
			if (printExceptions) e.printStackTrace();
			if (loadErrors != null) loadErrors.add(e);
		}
		if (pm != null && pm.isCancelled()) throw new UserCancelledException();
	}

	/** Reads a canvas from the tag written by outputXML(PrintStream,...). */
	public VisualCanvas(XMLTag tag, Hashtable resources, boolean printExceptions, FeedbackMonitor pm, Vector loadErrors) {
		setSupportsPreview(true);
		if (tag.getTag("document") != null) tag = tag.getTag("document");
		loadKeys(tag, resources);
		for (int a = 0; a < tag.getTagCount(); a++) {
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
			XMLTag t = tag.getTag(a);
			if (t.getName().equalsIgnoreCase("child")) {
				try {
					VisualComponent[] c = VisualComponent.createVisualComponent(t, resources, printExceptions, pm);
					for (int i = 0; c != null && i < c.length; i++) {
						add(c[i]);
					}
				} catch (UserCancelledException e) {
					throw e;
				} catch (RuntimeException e) {
					if (printExceptions) e.printStackTrace();
					if (loadErrors != null) loadErrors.add(e);
				}
			}
		}
	}

	public String getXMLObjectType() {
		return "canvas";
	}

	public DocumentNode cloneNode() {
		return new VisualCanvas(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}

	public void assign(Object obj) {
		assignComponent((VisualComponent) obj, false);
		clearThumbnails();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof VisualMember;
	}

	public boolean supportsPreview() {
		return ALWAYS_INCLUDE_PREVIEW || super.supportsPreview();
	}

	public VisualCanvas getCanvas() {
		return this;
	}

	/** The nearest canvas group holding this canvas, or null. */
	public VisualCanvasGroup getCanvasGroup() {
		DocumentNode p = getParent();
		while (p != null && !(p instanceof VisualCanvasGroup)) {
			p = p.getParent();
		}
		return (VisualCanvasGroup) p;
	}

	/** The outermost canvas group holding this canvas, or null. */
	public VisualCanvasGroup getVisualRoot() {
		VisualCanvasGroup g = getCanvasGroup();
		while (g != null && g.getParent() instanceof VisualCanvasGroup) {
			g = (VisualCanvasGroup) g.getParent();
		}
		return g;
	}

	/** The canvas after this one in the whole animation or site, or null. */
	public VisualCanvas getNextCanvas() {
		VisualCanvasGroup root = getVisualRoot();
		return root == null ? null : root.getNextCanvas(this);
	}

	public VisualCanvas getPreviousCanvas() {
		VisualCanvasGroup root = getVisualRoot();
		return root == null ? null : root.getPreviousCanvas(this);
	}

	public VisualMember[] getMembers() {
		Vector v = new Vector();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualMember) v.add(getChildAt(i));
		}
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	// PRAGMA MARK: size

	public int getWidth() {
		return (int) (getFloatValue(WIDTH_KEY, 0, false) + 0.5f);
	}

	public int getHeight() {
		return (int) (getFloatValue(HEIGHT_KEY, 0, false) + 0.5f);
	}

	public void setWidth(int w) {
		setWidth((float) w);
	}

	public void setWidth(float w) {
		setValue(WIDTH_KEY, new Float(w));
		clearThumbnails();
	}

	public void setHeight(int h) {
		setHeight((float) h);
	}

	public void setHeight(float h) {
		setValue(HEIGHT_KEY, new Float(h));
		clearThumbnails();
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D.Float(0, 0, getFloatValue(WIDTH_KEY, 0, false), getFloatValue(HEIGHT_KEY, 0, false));
	}

	public Shape getOutline(boolean adjustPaintingCanvasTransform) {
		return getBounds();
	}

	/** The size in pixels, expressed in the canvas's units. */
	public MeasuredDimension2D getDimension2D() {
		MeasuredDimension2D d = new MeasuredDimension2D(getFloatValue(WIDTH_KEY, 0, false), getFloatValue(HEIGHT_KEY, 0, false), 0);
		d.setUnits(getUnits(), getResolution());
		return d;
	}

	public int getUnits() {
		Number n = (Number) getValue(UNITS_KEY);
		return n == null ? 0 : n.intValue();
	}

	public void setUnits(int units) {
		setValue(UNITS_KEY, new Integer(units));
	}

	/** Pixels per inch; 72 unless set. */
	public double getResolution() {
		Number n = (Number) getValue(RESOLUTION_KEY);
		return n == null ? 72 : n.doubleValue();
	}

	public boolean isConstrainingChildren() {
		return getBooleanValue(CONSTRAIN_CHILDREN_KEY, false, false);
	}

	public void setConstrainingChildren(boolean b) {
		setValue(CONSTRAIN_CHILDREN_KEY, Boolean.valueOf(b));
	}

	public void setRulersVisible(boolean b) {
		setValue(RULERS_VISIBLE_KEY, String.valueOf(b));
	}

	// PRAGMA MARK: fills

	public Color getBackgroundFill() {
		return (Color) getValue(BACKGROUND_KEY);
	}

	public void setBackgroundFill(Color c) {
		setValue(BACKGROUND_KEY, c);
		clearThumbnails();
	}

	public boolean isBackgroundFillActive() {
		return getBooleanValue(BACKGROUND_ACTIVE_KEY, false, false) && getBackgroundFill() != null;
	}

	public void setBackgroundFillActive(boolean b) {
		setValue(BACKGROUND_ACTIVE_KEY, Boolean.valueOf(b));
		clearThumbnails();
	}

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
		clearThumbnails();
	}

	public boolean isFillActive() {
		return getBooleanValue(FILL_ACTIVE_KEY, false, false) && getFill() != null;
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, Boolean.valueOf(b));
		clearThumbnails();
	}

	// PRAGMA MARK: grid

	public Guides getGuides() {
		Guides g = (Guides) getValue(GUIDES_KEY);
		if (g == null) {
			g = new Guides();
			g.setGrid(getGridSize(), getResolution());
			setValue(GUIDES_KEY, g, true);
		}
		return g;
	}

	public MeasuredDimension2D getGridSize() {
		MeasuredDimension2D d = (MeasuredDimension2D) getValue(GRID_SIZE_KEY);
		if (d == null) d = new MeasuredDimension2D(20, 20, 0);
		return d;
	}

	public void setGridSize(MeasuredDimension2D d) {
		setValue(GRID_SIZE_KEY, d);
	}

	public Color getGridColor() {
		Color c = (Color) getValue(GRID_COLOR_KEY);
		return c == null ? Color.lightGray : c;
	}

	public void setGridColor(Color c) {
		setValue(GRID_COLOR_KEY, c);
	}

	public boolean isGridVisible() {
		return getBooleanValue(GRID_VISIBLE_KEY, false, false);
	}

	public void setGridVisible(boolean b) {
		setValue(GRID_VISIBLE_KEY, Boolean.valueOf(b));
	}

	/** A permanent grid is painted into exports and thumbnails too. */
	public boolean isGridPermanent() {
		return getBooleanValue(GRID_PERMANENT_KEY, false, false);
	}

	public void setGridPermanent(boolean b) {
		setValue(GRID_PERMANENT_KEY, Boolean.valueOf(b));
		clearThumbnails();
	}

	// PRAGMA MARK: timing

	/** The duration in seconds: cadence ticks of the time scale. */
	public float getDuration() {
		int timeScale = getTimeScale();
		if (timeScale <= 0) return 0;
		Number cadence = (Number) getValue(CADENCE_KEY);
		return cadence == null ? 0 : cadence.floatValue() / timeScale;
	}

	public void setCadence(int cadence) {
		setValue(CADENCE_KEY, new Integer(cadence));
	}

	public int getTimeScale() {
		Number n = (Number) getValue(TIMESCALE_KEY);
		return n == null ? 600 : n.intValue();
	}

	public void setTimeScale(int timeScale) {
		setValue(TIMESCALE_KEY, new Integer(timeScale));
	}

	/**
	 * Maps a time in seconds from the start of this canvas onto MIN_TICK..MAX_TICK, clamped at
	 * both ends.
	 */
	public float getPercentForTime(double time) {
		double d = getDuration();
		if (d <= 0) return MIN_TICK;
		double p = time / d * (MAX_TICK - MIN_TICK) + MIN_TICK;
		if (p < MIN_TICK) p = MIN_TICK;
		if (p > MAX_TICK) p = MAX_TICK;
		return (float) p;
	}

	public AudioEntry getAudioEntry() {
		Object obj = getValue(AudioUtilities.KEY_AUDIO);
		return obj instanceof AudioEntry ? (AudioEntry) obj : null;
	}

	/** Made from the stored effect, option and target; null when no effect is stored. */
	public ManagedCanvasAnimation getCanvasAnimation() {
		String name = (String) getValue(CANVAS_ANIMATION_KEY);
		if (name == null) return null;
		return new ManagedCanvasAnimation(this, name, (String) getValue(CANVAS_ANIMATION_OPTION_KEY),
				(Rectangle2D) getValue(CANVAS_ANIMATION_DATA_KEY));
	}

	public void setCanvasAnimation(ManagedCanvasAnimation a) {
		setValue(CANVAS_ANIMATION_KEY, a == null ? null : a.getName());
		setValue(CANVAS_ANIMATION_OPTION_KEY, a == null ? null : a.getOption());
		setValue(CANVAS_ANIMATION_DATA_KEY, a == null ? null : a.getData());
	}

	public boolean hasCanvasAnimation() {
		return getCanvasAnimation() != null;
	}

	public boolean isCanvasAnimationActive() {
		return hasCanvasAnimation() && getBooleanValue(CANVAS_ANIMATION_ACTIVE_KEY, false, false);
	}

	public void setCanvasAnimationActive(boolean b) {
		setValue(CANVAS_ANIMATION_ACTIVE_KEY, Boolean.valueOf(b));
	}

	/** A canvas whose effect is on plays over its duration, as one with animated members does. */
	public boolean isAnimated() {
		return isCanvasAnimationActive() || super.isAnimated();
	}

	public ObjectAnimationMgr getObjectAnimationMgr() {
		return (ObjectAnimationMgr) getTransientValue(OBJECT_ANIMATION_MGR_KEY);
	}

	public void attachObjectAnimationMgr(ObjectAnimationMgr mgr) {
		setTransientValue(OBJECT_ANIMATION_MGR_KEY, mgr, true);
	}

	/** True while the panel showing this canvas plays it. */
	public boolean vcpPlaybackMode() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		return vcp != null && vcp.isPlaybackMode();
	}

	// PRAGMA MARK: pages

	public boolean isMasterPageActive() {
		return getBooleanValue(MASTER_PAGES_ACTIVE_KEY, true, false);
	}

	public Transition getPageTransition() {
		String key = (String) getValue(PAGE_TRANSITION_KEY);
		if (key == null) return null;
		Transition[] t = TransitionManager.getTransitions(true);
		for (int i = 0; i < t.length; i++) {
			if (key.equals(t[i].getKey())) return t[i];
		}
		return null;
	}

	public TransitionOption getPageTransitionOption() {
		Transition t = getPageTransition();
		String key = (String) getValue(PAGE_TRANSITION_OPTION_KEY);
		if (t == null || key == null) return null;
		TransitionOption[] o = t.getOptions();
		for (int i = 0; i < o.length; i++) {
			if (key.equals(o[i].getKey())) return o[i];
		}
		return null;
	}

	/** In milliseconds. */
	public int getPageTransitionDuration() {
		Number n = (Number) getValue(PAGE_TRANSITION_DURATION_KEY);
		return n == null ? 1000 : n.intValue();
	}

	public long getLastModifiedTime() {
		Long l = (Long) getTransientValue(LAST_MODIFIED_KEY);
		return l == null ? 0 : l.longValue();
	}

	public void setLastModifiedTime(long t) {
		setTransientValue(LAST_MODIFIED_KEY, new Long(t), true);
	}

	// PRAGMA MARK: members

	/**
	 * Adds a member on top.
	 * @param center whether the member is first moved to the middle of the canvas.
	 */
	public void add(VisualMember m, boolean center) {
		insert(m, getChildCount(), center);
	}

	public void insert(DocumentNode n, int index, boolean center) {
		if (center && n instanceof VisualMember) center((VisualMember) n);
		insert(n, index);
		clearThumbnails();
	}

	/** Moves the member so its bounds are centered on the canvas. */
	public void center(VisualMember m) {
		Rectangle2D r = m.getBounds();
		m.translate(getWidth() / 2.0 - r.getCenterX(), getHeight() / 2.0 - r.getCenterY());
	}

	/** Scales and moves every member by the transform. */
	public void transformContents(RectangularTransform t) {
		VisualMember[] m = getMembers();
		for (int i = 0; i < m.length; i++) {
			boolean locked = m[i].isLocked();
			m[i].setLocked(false);
			m[i].transform(t);
			m[i].setLocked(locked);
		}
		clearThumbnails();
	}

	/** Moves every member so its center lands where the transform takes it; sizes stay. */
	public void moveContents(RectangularTransform t) {
		VisualMember[] m = getMembers();
		for (int i = 0; i < m.length; i++) {
			Point2D c = m[i].getCenter();
			Point2D d = t.transform(c);
			boolean locked = m[i].isLocked();
			m[i].setLocked(false);
			m[i].translate(d.getX() - c.getX(), d.getY() - c.getY());
			m[i].setLocked(locked);
		}
		clearThumbnails();
	}

	/**
	 * Turns the canvas into one member: its only member, or a group of all of them. With
	 * includeBackground, an active background becomes a rectangle under the members. Returns null
	 * for an empty canvas.
	 */
	public VisualMember convertToVisualMember(boolean includeBackground) {
		Vector v = new Vector();
		if (includeBackground && (isBackgroundFillActive() || isFillActive())) {
			VisualShape s = new VisualShape(getBounds());
			s.setFill(isFillActive() ? getFill() : getBackgroundFill());
			s.setStrokeActive(false);
			v.add(s);
		}
		VisualMember[] m = getMembers();
		for (int i = 0; i < m.length; i++) {
			remove(m[i]);
			v.add(m[i]);
		}
		if (v.size() == 0) return null;
		if (v.size() == 1) return (VisualMember) v.get(0);
		AbstractVisualGroup g = VisualGroup.createGroup(v.toArray());
		g.setName(getName());
		return g;
	}

	// PRAGMA MARK: painting

	/**
	 * Paints the whole page over the image, scaled to its size.
	 */
	public void paint(BufferedImage bi) {
		Graphics2D g = bi.createGraphics();
		g.scale(((double) bi.getWidth()) / Math.max(1, getWidth()), ((double) bi.getHeight()) / Math.max(1, getHeight()));
		paint(DEFAULT_TICK, g, true);
		g.dispose();
	}

	/**
	 * A checksum of the page as it would be saved, resources included, so it changes whenever
	 * the page does.
	 */
	public long getSlideHashCode() {
		final CRCFakeOutputStream crc = new CRCFakeOutputStream();
		PrintStream out = new PrintStream(crc);
		ResourceManager rm = new ResourceManager() {
			int count = 0;

			public String addResource(String resourceName, ResourceWriter writer) {
				try {
					writer.outputResource(crc);
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage());
				}
				return resourceName + (count++);
			}

			public String addUniqueResource(String resourceName, ResourceWriter writer) {
				return addResource(resourceName, writer);
			}

			public String addUniqueResource(String resourceName, ResourceWriter writer, int priority) {
				return addResource(resourceName, writer);
			}

			public long getID() {
				return 0;
			}
		};
		outputXML(out, "", rm);
		out.flush();
		return crc.getChecksum();
	}

	public void paint(float tick, Graphics g, boolean topleft) {
		paint(tick, g, topleft, true);
	}

	public void paint(float tick, Graphics g1, boolean topleft, boolean includeChildren) {
		Graphics2D g = (Graphics2D) g1.create();
		try {
			Rectangle2D r = getBounds();
			if (isBackgroundFillActive()) {
				g.setColor(getBackgroundFill());
				g.fill(r);
			}
			if (isFillActive()) {
				g.setPaint(getFill());
				g.fill(r);
			}
			if (includeChildren) {
				for (int i = 0; i < getChildCount(); i++) {
					DocumentNode n = getChildAt(i);
					if (n instanceof VisualComponent) {
						((VisualComponent) n).paint(tick, g, false);
					}
				}
			}
			if (isGridPermanent()) {
				MeasuredDimension2D gs = (MeasuredDimension2D) getGridSize().clone();
				gs.setUnits(UnitConversion.PIXELS, getResolution());
				double gw = gs.getWidth(), gh = gs.getHeight();
				g.setColor(getGridColor());
				for (double x = gw; gw > 0 && x < r.getWidth(); x += gw) {
					g.draw(new Line2D.Double(x, 0, x, r.getHeight()));
				}
				for (double y = gh; gh > 0 && y < r.getHeight(); y += gh) {
					g.draw(new Line2D.Double(0, y, r.getWidth(), y));
				}
			}
		} finally {
			g.dispose();
		}
	}

	// PRAGMA MARK: thumbnails

	private Hashtable thumbnails() {
		if (thumbnails == null) {
			thumbnails = new Hashtable();
			thumbnailTimes = new Hashtable();
		}
		return thumbnails;
	}

	public boolean hasThumbnail() {
		return thumbnails().get(new Integer(DEFAULT_TICK)) != null;
	}

	/** When the thumbnail for the tick was made, or 0 if there is none. */
	public long getLastThumbnailMade(int tick) {
		thumbnails();
		Long l = (Long) thumbnailTimes.get(new Integer(tick));
		return l == null ? 0 : l.longValue();
	}

	public synchronized void clearThumbnails() {
		thumbnails().clear();
		thumbnailTimes.clear();
	}

	/** The thumbnails made so far, to hand back to setThumbnailState after a change. */
	public synchronized Object getThumbnailState() {
		thumbnails();
		return new Hashtable[] { (Hashtable) thumbnails.clone(), (Hashtable) thumbnailTimes.clone() };
	}

	public synchronized void setThumbnailState(Object state) {
		Hashtable[] t = (Hashtable[]) state;
		thumbnails = (Hashtable) t[0].clone();
		thumbnailTimes = (Hashtable) t[1].clone();
	}

	public BufferedImage getThumbnail(ImageFactory factory, Dimension size, boolean forceSize) {
		return getThumbnail(DEFAULT_TICK, factory, size, forceSize);
	}

	/**
	 * Paints the canvas at the tick into a new thumbnail, keeps it, and returns a copy checked out
	 * of the factory (or of ImageUtilities), which the caller checks in. The copy fits in size
	 * keeping the aspect ratio, or fills size exactly when forceSize is true.
	 */
	public BufferedImage getThumbnail(int tick, ImageFactory factory, Dimension size, boolean forceSize) {
		Dimension d = getThumbnailSize(size, forceSize);
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(getRenderingHints(true));
		g.scale(((double) d.width) / Math.max(1, getWidth()), ((double) d.height) / Math.max(1, getHeight()));
		paint(tick, g, true);
		g.dispose();
		synchronized (this) {
			thumbnails().put(new Integer(tick), bi);
			thumbnailTimes.put(new Integer(tick), new Long(System.currentTimeMillis()));
		}
		return copy(bi, factory);
	}

	/**
	 * A copy of the thumbnail made last for the tick (DEFAULT_TICK when null), scaled to size; a
	 * new one when none has been made since the last change.
	 */
	public BufferedImage getLastThumbnail(ImageFactory factory, Dimension size, boolean forceSize, Number tick) {
		BufferedImage bi = (BufferedImage) thumbnails().get(new Integer(tick == null ? DEFAULT_TICK : tick.intValue()));
		if (bi == null) return getThumbnail(tick == null ? DEFAULT_TICK : tick.intValue(), factory, size, forceSize);
		Dimension d = getThumbnailSize(size, forceSize);
		if (d.width != bi.getWidth() || d.height != bi.getHeight()) {
			BufferedImage scaled = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHints(getRenderingHints(true));
			g.drawImage(bi, 0, 0, d.width, d.height, null);
			g.dispose();
			bi = scaled;
		}
		return copy(bi, factory);
	}

	private Dimension getThumbnailSize(Dimension size, boolean forceSize) {
		if (size == null) size = DEFAULT_THUMBNAIL_SIZE;
		if (forceSize) return new Dimension(size);
		int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		double ratio = Math.min(((double) size.width) / w, ((double) size.height) / h);
		return new Dimension(Math.max(1, (int) (w * ratio)), Math.max(1, (int) (h * ratio)));
	}

	private static BufferedImage copy(BufferedImage bi, ImageFactory factory) {
		BufferedImage dest = factory == null
				? ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true)
				: factory.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = dest.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return dest;
	}

	public void setDirty(boolean dirty) {
		super.setDirty(dirty);
		if (dirty) clearThumbnails();
	}
}
