package com.t4l.visual;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.OSTricks;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.awt.ShrinkingLasso;
import com.t4l.awt.WaveStroke;
import com.t4l.debug.Debugger;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.geom.SerializablePoint2D;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.FileResolver;
import com.t4l.io.ResourceManager;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.LookRendering;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.welvovo.awt.Clipper;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * Implements a component of a document that can be painted. This class provides some commonly required fields and
 * methods.
 */
public abstract class VisualComponent extends DocumentNode implements Paintable,
                                                                      HasBounds,
                                                                      Flippable,
                                                                      Assignable,
                                                                      Cacheable {

	// RenderingHints keys and values

	/**
	 * Specifies an object's mouse mode.
	 */
	public static final RenderingHints.Key KEY_MOUSE_MODE = CustomRenderingHintsKey.getKey("mouseMode");

	/**
	 * Specifies the current mouse location.
	 */
	public static final RenderingHints.Key KEY_MOUSE_LOCATION = CustomRenderingHintsKey.getKey("mouseLocation");

	public static final RenderingHints.Key KEY_MOUSE_PRESSED = CustomRenderingHintsKey.getKey("mousePressed");

	/**
	 * Transient key under which the cached image file's absolute path is stored.
	 */
	public static final String CACHE_IMAGE_PATH = "cached image path";

	public void setLink(Hyperlink link) {
		setValue(HYPERLINK_KEY, link);
	}

	/**
	 * Sets the link even on a locked component when ignoreLock is true.
	 */
	public void setLink(Hyperlink link, boolean ignoreLock) {
		setValue(HYPERLINK_KEY, link, ignoreLock);
	}

	public static final String HYPERLINK_KEY = "hyperlink";

	/**
	 * The Repaintable is stored only on the topmost VisualComponent of the tree. Any node walks up
	 * and delegates, and the root takes the first branch, so every node in one tree shares one
	 * transient Repaintable that is not saved.
	 */
	public void setRepaintable(Repaintable repaintable) {
		if (!(getParent() instanceof VisualComponent)) {
			setTransientValue(REPAINTABLE_KEY, repaintable);
		} else {
			VisualComponent c = this;
			while (c.getParent() instanceof VisualComponent) {
				c = (VisualComponent) (c.getParent());
			}
			c.setRepaintable(repaintable);
		}
	}

	/**
	 * Same walk as setRepaintable. A child therefore sees whatever Repaintable was set through any
	 * node of its tree, or null.
	 */
	public Repaintable getRepaintable() {
		if (!(getParent() instanceof VisualComponent)) {
			return (Repaintable) getTransientValue(REPAINTABLE_KEY);
		} else {
			VisualComponent c = this;
			while (c.getParent() instanceof VisualComponent) {
				c = (VisualComponent) (c.getParent());
			}
			return c.getRepaintable();
		}
	}

	/**
	 * Get the canvas containing this component. This is useful for getting information about the surrounding canvas
	 * (e.g. background color), or getting information about the component's location.
	 *
	 * @return The canvas containing this component.
	 */
	public abstract VisualCanvas getCanvas();

	public Hyperlink getLink() {
		return (Hyperlink) getValue(HYPERLINK_KEY);
	}

	/**
	 * Get a Hyperlink for this object, plus for all of its sub-objects.
	 */
	public Hyperlink[] getLinks() {
		Hyperlink link = getLink();
		if (getChildCount() == 0) {
			if (link == null) {
				if (includeEmptyLinks()) {
					return new Hyperlink[] {
							new Hyperlink()
					};
				} else {
					return new Hyperlink[] {};
				}
			} else {
				return new Hyperlink[] {
						link
				};
			}
		} else {
			Vector collected = new Vector();
			if (link != null) {
				collected.add(link);
			}
			for (int i = 0; i < getChildCount(); i++) {
				Hyperlink[] links = ((VisualComponent) (getChildAt(i))).getLinks();
				for (int j = 0; j < links.length; j++) {
					collected.add(links[j]);
				}
			}
			// TYPE_NONE entries are dropped only when includeEmptyLinks() is false. Such entries
			// can still come from children whose own includeEmptyLinks() returns true.
			if (!includeEmptyLinks()) {
				// i advances only when nothing was removed, so two neighbouring matches are both
				// dropped.
				for (int i = 0; i < collected.size(); ) {
					Hyperlink candidate = (Hyperlink) (collected.get(i));
					if (candidate.getType() == Hyperlink.TYPE_NONE) {
						collected.remove(i);
					} else {
						i++;
					}
				}
			}
			return (Hyperlink[]) (collected.toArray(new Hyperlink[collected.size()]));
		}
	}

	/**
	 * Subclasses return false to leave empty placeholder links out of getLinks().
	 */
	protected boolean includeEmptyLinks() {
		return true;
	}

	/**
	 * A component's own link wins over anything beneath it. Otherwise the point is moved into the
	 * member's child space and children are tried from the last index down, returning the first
	 * link found.
	 */
	public Hyperlink getLink(Point2D p) {
		Hyperlink found = getLink();
		if (found != null) {
			return found;
		}
		Point2D p2 = p;

		if (this instanceof VisualMember) {
			p2 = ((VisualMember) this).getTransform().transform(p, null);
		}

		for (int i = getChildCount() - 1; i >= 0; i--) {
			VisualComponent c = (VisualComponent) (getChildAt(i));
			if (c.contains(p2)) {
				found = c.getLink(p2);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Causes the component and any subcomponents to resolve any file resources that they reference. Subclasses of
	 * VisualComponent that have a property or method that references an external file should override this method to
	 * resolve the file accordingly.
	 *
	 * @param resolver The <code>FileResolver</code> responsible for resolving file resources. Must not be null.
	 */
	public void resolveFiles(FileResolver resolver) {
		// resolve hyperlinks
		Hyperlink[] links = getLinks();
		// Only TYPE_FILE links are resolved, and their getObject() must be a File. The link is
		// rewritten only when the resolver returns a different file. Otherwise the result is just
		// reported when the file does not exist.
		for (int i = 0; i < links.length; i++) {
			if (links[i].getType() == Hyperlink.TYPE_FILE) {
				File originalFile = (File)links[i].getObject();
				File resolvedFile = resolver.resolve(originalFile, true);
				if (!resolvedFile.equals(originalFile)) {
					System.out.println("resolved \"" + originalFile.getPath() + "\" to \"" + resolvedFile + "\"");
					links[i].setObject(resolvedFile);
				} else {
					if (!originalFile.exists())
						System.out.println("could not resolve \"" + originalFile.getPath() + "\"");
				}
			}
		}
		super.resolveFiles(resolver);
	}

	/**
	 * Gets whether the object has been modified since it was last saved to a file.
	 *
	 * @return True if the object is dirty, false if it is clean.
	 */
	public boolean isDirty() {
		// A missing DIRTY_KEY counts as clean.
		boolean anyDirty = false;
		if (getValue(VisualComponent.DIRTY_KEY) != null) {
			anyDirty = ((Boolean) (getValue(VisualComponent.DIRTY_KEY)));
		}
		return anyDirty;
	}

	/**
	 * Sets whether the object is dirty (has been modified since it was last written to a file) or not.
	 *
	 * @param dirty The dirty status of the object.
	 */
	public void setDirty(boolean dirty) {
		// DIRTY_KEY is written only when the value changes, so listeners see no repeated events.
		// DIRTY_TIME is refreshed on every call with true. Both writes ignore the lock.
		Boolean oldValue = (Boolean) getTransientValue(DIRTY_KEY);
		if (oldValue == null || oldValue.booleanValue() != dirty) {
			setTransientValue(DIRTY_KEY, Boolean.valueOf(dirty), true);
		}
		if (dirty) {
			setTransientValue(DIRTY_TIME, new Long(System.currentTimeMillis()), true);
		}
	}

	/**
	 * True if the component is currently focused.
	 */
	private boolean isFocused = false;

	/**
	 * Nesting depth of loading operations; while positive, setValue ignores the locked state.
	 */
	private int loading = 0;

	public void loadKeys(StaxDocumentReader docReader, Hashtable resources) {
		loading++;
		try {
			super.loadKeys(docReader, resources);
			// The reserved preview keys are removed after loading the saved keys, so a loaded
			// preview never stays as a value. The TTS entry is then re-rooted in this document.
			setValue("large_preview", null);
			setValue("preview", null);
			// ensure that all audio components have the correct text box root, if applicable
			if (getValue(AudioUtilities.KEY_AUDIO) != null) {
				Object audioEntry = getValue(AudioUtilities.KEY_AUDIO);
				if (audioEntry instanceof TTSEntry) {
					((TTSEntry) audioEntry).setTextBoxRoot(getDocument());
				}
			}
		} finally {
			loading--;
		}
	}

	/**
	 * Loads keys from a TagXML parser.
	 *
	 * @param tag       An XML tag holding keys.
	 * @param resources List of <code>ResourceTag</code> children for <code>tag</code>, if applicable.
	 *                  This parameter may be null, and must be null if the DOM does not
	 *                  have resources.
	 */
	public void loadKeys(XMLTag tag, Hashtable resources) {
		loading++;
		try {
			super.loadKeys(tag, resources);
			setValue("large_preview", null, true);
			setValue("preview", null, true);
			// ensure that all audio components have the correct text box root, if applicable
			if (getValue(AudioUtilities.KEY_AUDIO) != null) {
				Object audioEntry = getValue(AudioUtilities.KEY_AUDIO);
				if (audioEntry instanceof TTSEntry) {
					((TTSEntry) audioEntry).setTextBoxRoot(getDocument());
				}
			}
			// look for (and convert, if applicable) link info
			Object link = getValue("link");
			String linkType = (String) getValue("linktype");
			if (link != null || linkType != null) { // backwards compatability
				setValue("link", null, true);
				setValue("linktype", null, true);
				if ("anotherpage".equals(linkType)) {
					setLink(new Hyperlink(link), true);
				} else if ("previous".equals(linkType)) {
					setLink(new Hyperlink(Hyperlink.LINK_PREVIOUS), true);
				} else if ("first".equals(linkType)) {
					setLink(new Hyperlink(Hyperlink.LINK_FIRST), true);
				} else if ("next".equals(linkType)) {
					setLink(new Hyperlink(Hyperlink.LINK_NEXT), true);
				} else if ("last".equals(linkType)) {
					setLink(new Hyperlink(Hyperlink.LINK_LAST), true);
				} else if ("mailto".equals(linkType) || "url".equals(linkType)) {
					try {
						String string = link.toString();
						if (string.indexOf('@') != -1) {
							if (!string.toLowerCase().startsWith("mailto:")) string = "mailto:" + string;
						} else {
							if (!string.toLowerCase().startsWith("http://")) string = "http://" + string;
						}
						setLink(new Hyperlink(new URL(string)), true);
					} catch (MalformedURLException e) {
						RuntimeException e2 = new RuntimeException();
						e2.initCause(e);
						throw e2;
					}
				} else if ("file".equals(linkType)) {
					if (link instanceof File)
						setLink(new Hyperlink(link), true);
					else
						setLink(new Hyperlink(link.toString()), true);
				} else {
					// An unknown link type stops loading only while debugging. Otherwise it is
					// logged, and the old keys stay removed with no link set.
					RuntimeException e = new RuntimeException("unrecognized link type \"" + linkType + "\" (" + link + ")");
					if (Debugger.isDebugging()) {
						throw e;
					} else {
						ErrorManager.println(e);
					}
				}
			}
		} finally {
			loading--;
		}
	}

	/**
	 * Raises the loading count, so any values the ID proofing writes bypass the lock.
	 */
	public boolean proofID(DomDocument doc) {
		loading++;
		try {
			return super.proofID(doc);
		} finally {
			loading--;
		}
	}

	public boolean requestID(long id) {
		loading++;
		try {
			// An id of -1 is refused outright and super is never asked.
			if (id == -1L) {
				return false;
			}
			return super.requestID(id);
		} finally {
			loading--;
		}
	}

	/**
	 * Sets the specified value for the object, as indicated by the given key.
	 *
	 * @param key             The key used to retreive this object.
	 * @param o               The object to set for the key. <code>null</code> is acceptable, meaning
	 *                        that the given <code>key</code> will be removed from the
	 *                        object.
	 * @param ignoreLockState If <code>true</code>, the locked state of the object is ignored
	 *                        when setting the given value.
	 * @return <code>true</code> if the operation was successful, <code>false</code> if not.
	 */
	public boolean setValue(String key, Object o, boolean ignoreLockState) {
		// "preview" and "large_preview" accept only null, which removes them. They are written
		// only as saved resources and are cleared again on load.
		if (key.equals("preview") && o != null) {
			throw new RuntimeException("The key \"preview\" is a reserved keyword; " + "you cannot use it.");
		}

		if (key.equals("large_preview") && o != null) {
			throw new RuntimeException("The key \"large_preview\" is a reserved keyword; " + "you cannot use it.");
		}
		// The lock is bypassed for the "locked" key itself (so a locked object can still be
		// unlocked), for "id" and "thumbnail_key", when ignoreLockState is true, and while a load
		// or ID operation is running. Otherwise a locked object refuses the change and returns
		// false without storing it.
		if (key.equals("locked") || ignoreLockState || loading > 0 || key.equals("id")
		    || key.equals("thumbnail_key")) {
			return super.setValue(key, o);
		} else {
			Boolean locked = (Boolean) getValue("locked");
			if (locked != null && locked) {
				return false;
			}
			return super.setValue(key, o);
		}
	}

	/**
	 * Sets the specified value for the object, as indicated by the given key. The object will fail to be set if the
	 * value of the "locked" key is true.
	 *
	 * @param key The key used to retreive this object.
	 * @param o   The object to set for the key. <code>null</code> is acceptable, meaning
	 *            that the given <code>key</code> will be removed from the
	 *            object.
	 * @return <code>true</code> if the operation was successful, <code>false</code> if not.
	 */
	public boolean setValue(String key, Object o) {
		return setValue(key, o, false);
	}

	public boolean setTransientValue(String key, Object value) {
		return setTransientValue(key, value, false);
	}

	public boolean setTransientValue(String key, Object value, boolean ignoreLockState) {
		return super.setTransientValue(key, value, ignoreLockState);
	}

	public boolean isFocused() {
		return isFocused;
	}

	public boolean equals(Object obj) {
		// The lock state is compared before the inherited comparison.
		if (!(obj instanceof VisualComponent)) {
			return false;
		}
		VisualComponent v = (VisualComponent) obj;
		if (v.isLocked() != isLocked()) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		return true;
	}


	/**
	 * Setting this true will turn "focus" on, marking this component as the topmost component at this level in the
	 * tree. This method will also set as false the focus of siblings, and all children. When turning focus on for an
	 * object, this method will call setFocused( false ) for the parent, too.
	 */
	public void setFocused(boolean focused) {
		// Turning focus on clears the parent, the siblings and the direct children.
		// setFocused(false) goes no deeper, so grandchildren keep their state.
		if (focused == true) {
			DocumentNode parent = getParent();
			if (parent != null) {
				if (parent instanceof VisualComponent) {
					((VisualComponent) (parent)).setFocused(false);
				}
				int count = parent.getChildCount();
				for (int i = 0; i < count; i++) {
					DocumentNode sibling = parent.getChildAt(i);
					if (sibling != this && sibling instanceof VisualComponent) {
						((VisualComponent) sibling).setFocused(false);
					}
				}
			}
			for (int i = 0; i < getChildCount(); i++) {
				DocumentNode sibling = getChildAt(i);
				if (sibling != this && sibling instanceof VisualComponent) {
					((VisualComponent) sibling).setFocused(false);
				}
			}
			isFocused = true;
		} else isFocused = false;
	}

	/**
	 * Get whether the given rectangle intersects with the boundaries of the object.
	 */
	public boolean intersects(Rectangle2D r) {
		// Unlike contains, an EmptyShapeException from getOutline reaches the caller.
		return getOutline(true).intersects(r);
	}

	/**
	 * Whether the object still needs to cache its appearance. paintAndCache() does nothing while this is false;
	 * cache() clears it and uncache() sets it again.
	 */
	public boolean needsToCache = true;

	/**
	 * Contains the time that the object was last cached (as returned by <code>System.currentTimeMillis()</code>.
	 */
	private long lastCachedAt = 0;

	public boolean contains(Point2D p) {
		try {
			return getOutline(true).contains(p);
		} catch (EmptyShapeException e) {
			return false;
		}
	}

	public abstract Shape getOutline(boolean adjustPaintingCanvasTransform);

	/**
	 * Returns the bounds of the object, in world coordinate space.
	 */
	public abstract Rectangle2D getBounds();

	/**
	 * Returns the center of the object, in world coordinates.
	 */
	public Point2D getCenter() {
		Rectangle2D r = getBounds();
		return new Point2D.Float(((float) (r.getCenterX())),
				((float) (r.getCenterY())));
	}

	public void updateLocale(Locale l) {
		super.updateLocale(l);
	}

	/**
	 * @see DocumentNode#readObjectData
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException,
	                                                           ClassNotFoundException {
		super.readObjectData(in);
		// Ensure that all audio components have the correct text box root, if
		// applicable.
		Object audio = getValue(AudioUtilities.KEY_AUDIO);
		if (audio instanceof TTSEntry) {
			TTSEntry entry = (TTSEntry) audio;
			entry.setTextBoxRoot(getDocument());
		}
	}

	/**
	 * The preferred <code>RenderingHints</code> object to use when rendering the components of the object.
	 */
	public static RenderingHints qualityHints = getRenderingHints(true);

	/**
	 * The preferred <code>RenderingHints</code> object to use when rendering "previews" of the object (when repainting
	 * at scaled-down scales).
	 */
	public static RenderingHints previewHints = getRenderingHints(false);

	/**
	 * Creates and returns a <code>RenderingHints</code> object. If the given argument is true, this method returns
	 * quality-oriented hints: antialiased graphics, bilinear interpolation, high-quality color rendering, and
	 * fractional metrics. Otherwise, the hints disable these enhanced rendering options.
	 */
	public static RenderingHints getRenderingHints(boolean quality) {
		// Builds a new object on each call. qualityHints and previewHints are shared public
		// instances built from this.
		RenderingHints h = null;
		if (quality) {
			h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
			h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
			h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		} else {
			h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
			h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
			h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			h.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		}
		return h;
	}

	/**
	 * Whether the visual component has been cached. This variable is set to true inside of cache()
	 * and false inside of uncache().
	 */
	private boolean isCached = false;

	/**
	 * Marks the component as cached and stops tracking modifications for the dirty state.
	 */
	public void cache() {
		// Removing the listener last means that, while cached, property changes no longer mark the
		// component dirty.
		needsToCache = false;
		isCached = true;
		super.cache();
		super.removePropertyChangeListener(dirtyListener);
	}

	/**
	 * Marks the component as uncached, clears its dirty state and resumes tracking modifications.
	 */
	public void uncache() {
		needsToCache = true;
		isCached = false;
		super.uncache();
		// uncache() always leaves the component clean. It resets the dirty flag before the
		// listener is re-attached.
		setDirty(false);
		super.addPropertyChangeListener(dirtyListener);
	}

	/**
	 * Property names whose changes don't mark the component dirty.
	 */
	final static String[] dirtyIgnorables = {VisualComponent.REPAINTABLE_KEY,
	                                         "paintingcanvasanimation",
	                                         VisualComponent.DIRTY_KEY,
	                                         VisualComponent.DIRTY_TIME,
	                                         "canvasanimationeditor.currenttarget",
	                                         "resampled cached image path",
	                                         "shadow image path",
	                                         "prev.canvas.id",
	                                         "next.canvas.id",
	                                         "cached image transform",
	                                         "cached untransformed clipping",
	                                         "cache.filter.table",
	                                         "cached image clipping",
	                                         "cached image file path",
	                                         VisualComponent.CACHE_IMAGE_PATH};

	/**
	 * Ignores the bookkeeping keys listed in dirtyIgnorables, including the dirty keys themselves,
	 * so marking dirty cannot trigger itself. The change is passed to
	 * MiscAWT.runInEventDispatchThread and is skipped when the component is already dirty.
	 */
	PropertyChangeListener dirtyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			String propName = evt.getPropertyName();
			for (int i = 0; i < dirtyIgnorables.length; i++) {
				if (dirtyIgnorables[i].equals(propName)) {
					return;
				}
			}
			if (!isDirty()) {
				MiscAWT.runInEventDispatchThread(false, new Runnable() {
					public void run() {
						setDirty(true);
					}
				});
			}
		}
	};

	public boolean isCached() {
		return isCached;
	}

	/**
	 * Calls paint( DEFAULT_TICK, g, topleft, includeChildren ).
	 */
	public final void paint(Graphics g, boolean topleft, boolean includeChildren) {
		paint(DEFAULT_TICK, g, topleft, includeChildren);
	}


	/**
	 * Calls paint( DEFAULT_TICK, g, topleft ).
	 */
	public final void paint(Graphics g, boolean topleft) {
		paint(DEFAULT_TICK, g, topleft);
	}

	public abstract void paint(float tick, Graphics g, boolean topleft);

	public abstract void paint(float time, Graphics g, boolean topleft, boolean includeChildren);


	/**
	 * Static lock shared by all instances, so caching or uncaching any two components never
	 * overlaps.
	 */
	private static Object cachingLock = new Object();

	/**
	 * -1 lies outside the MIN_TICK..MAX_TICK range of 0..100.
	 */
	public static int DEFAULT_TICK = -1;

	public static int MIN_TICK = 0;

	public static int MAX_TICK = 100;

	/**
	 * Paints the component into image once, while needsToCache is true, and writes the result to
	 * the file cache. The static cachingLock serialises this against every other component and
	 * against uncache(BufferedImage).
	 */
	protected void paintAndCache(BufferedImage image, Dimension bounds, boolean clearImageFirst) {
		// thread safety
		synchronized (cachingLock) {
			if (needsToCache) {
				lastCachedAt = System.currentTimeMillis();
				if (clearImageFirst) {
					ImageUtilities.clearImage(image);
				}

				Graphics2D g = (Graphics2D) (image.getGraphics());
				AffineTransform oldTransform = g.getTransform();
				// The painted area is at least the component's own size and grows to bounds if
				// that is larger. For example, a 400x300 component painted into a 200x150 image
				// gets scale 0.5 x 0.5. With bounds 800x300 the x scale becomes 0.25.
				int w = getWidth(), h = getHeight();
				if (bounds != null) {
					if (w < bounds.width) w = bounds.width;
					if (h < bounds.height) h = bounds.height;
				}
				g.setTransform(AffineTransform.getScaleInstance(((double) (image.getWidth()) / ((double) (w))), ((double) (image.getHeight()) / ((double) (h)))));
				g.setRenderingHints(qualityHints);
				paint(g, true);
				// The transform is put back before the image is written to the cache, and the
				// Graphics is disposed last. cache(image) also clears needsToCache.
				g.setTransform(oldTransform);
				cache(image);
				g.dispose();
			}
		}
	}

	protected File cache(BufferedImage bi, String prefix, String valueName) throws IOException {
		return cache(null, bi, prefix, valueName);
	}

	/**
	 * The prefix defaults to "img", and a new temp file named from getUniqueID() is created when
	 * none is given. The file's absolute path is stored under valueName when that is not null.
	 */
	protected File cache(File cacheFile, BufferedImage bi, String prefix, String valueName) throws IOException {
		if (prefix == null) {
			prefix = "img";
		}
		if (cacheFile == null) {
			cacheFile = FileManager.createTempFile(getUniqueID(), null, prefix, "img", true);
		}
		MiscAWT.cache(bi, cacheFile);
		if (valueName != null) {
			setTransientValue(valueName, cacheFile.getAbsolutePath());
		}
		return cacheFile;
	}

	protected void cache(BufferedImage bi) {
		cache(bi, CACHE_IMAGE_PATH);
	}

	protected void cache(BufferedImage bi, String key) {
		// Does nothing when caching is already done and a path is recorded for key.
		if (!needsToCache && getTransientValue(key) != null) return;
		try {
			File file = cache(bi, "cvc", key);
			// Stored again with the lock ignored, so a locked component still records its cache
			// path. An IOException is rethrown unchecked with its message.
			setTransientValue(key, file.getAbsolutePath(), true);
			needsToCache = false;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Stores the rendering under three transient keys: key + ".image", ".bounds" and ".points".
	 * null clears all three. The corners are written in the order top-left, top-right,
	 * bottom-left, bottom-right, which uncacheRendering reads back as indices 0 to 3.
	 */
	protected void cacheRendering(LookRendering r, String key) {
		if (r == null) {
			setTransientValue(key + ".image", null);
			setTransientValue(key + ".points", null);
			setTransientValue(key + ".bounds", null);
		} else {
			BufferedImage bi = r.getImage(true);
			try {
				File file = cache(bi, key, key);
				setTransientValue(key + ".image", file.getAbsolutePath(), true);
				setTransientValue(key + ".bounds", r.getImageBounds());
				SerializablePoint2D[] array = {
						new SerializablePoint2D(r.getTopLeft()),
						new SerializablePoint2D(r.getTopRight()),
						new SerializablePoint2D(r.getBottomLeft()),
						new SerializablePoint2D(r.getBottomRight())
				};
				setTransientValue(key + ".points", array);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	protected LookRendering uncacheRendering(String key) {
		String filePath = (String) (getTransientValue(key + ".image"));
		Rectangle2D bounds = (Rectangle2D) (getTransientValue(key + ".bounds"));
		Point2D[] array = (Point2D[]) (getTransientValue(key + ".points"));
		// Returns null unless all three keys are present. A failure while reading the image is
		// rethrown unchecked with its cause.
		if (filePath == null || bounds == null || array == null) {
			return null;
		}
		File file = new File(filePath);
		try {
			BufferedImage bi = MiscAWT.uncache(null, file, null);
			LookRendering rendering = new LookRendering(bi, true);
			rendering.setTopLeft(array[0]);
			rendering.setTopRight(array[1]);
			rendering.setBottomLeft(array[2]);
			rendering.setBottomRight(array[3]);
			rendering.setImageBounds(bounds);
			return rendering;
		} catch (Exception e) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Reads the cached image into a buffer, and returns this buffer. If the buffer specified is not null, the image will
	 * be loaded into the buffer.
	 *
	 * @param destination Buffer to load image into. Can be null to create a new buffer.
	 * @return An image containing the cached image.
	 */
	public BufferedImage uncache(BufferedImage destination) throws Exception {
		// Only this overload takes cachingLock. The two-argument form does not.
		synchronized (cachingLock) {
			return uncache(destination, CACHE_IMAGE_PATH);
		}
	}

	public BufferedImage uncache(BufferedImage destination, String valueName) throws IOException {
		String path = (String) getTransientValue(valueName);
		// Asking for an image that was never cached is an error, not a null result.
		if (path == null) {
			throw new RuntimeException("Attempt to uncache " + getClass().getName() + ": \"" + toString() + "\", but there was no file cache to read for the key \"" + valueName + "\".");
		}
		File file = new File(path);
		try {
			return MiscAWT.uncache(destination, file, null);
		} catch (Exception e) {
			// If the cache reader fails, the file is read as a plain image instead, and
			// destination is not used.
			return ImageUtilities.createBufferedImage(file);
		}
	}

	public void trimProperties() {
		// Drops the "locked" key from unlocked components before saving, so only locked components
		// write it.
		if (!isLocked()) {
			setValue("locked", null, true);
		}
	}

	boolean saveScaled = true;

	PreviewMaker VCPreviewMaker;

	public void outputXML(XMLStreamWriter writer, final ResourceManager rm) throws XMLStreamException {

		// Previews are written as resource properties before the inherited keys. A failure in
		// either preview is logged and the save continues without it.
		trimProperties();

		if (supportsPreview()) {
			// preview
			try {
				// The scaled preview uses getMaximumPreviewSize(). Otherwise the component is
				// painted at full size: canvases straight into a checked-out ARGB image,
				// everything else through MiscAWT.paint.
				if (saveScaled) {

					// get the right preview dimensions (if defined)
					Dimension d = getMaximumPreviewSize();
					final BufferedImage bi = createPreviewImage(d);

					// add the resource
					String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable() {
							return true;
						}
					}, 3);

					// write the key-resource combination
					writer.writeStartElement("property");
					writer.writeAttribute("key", "preview");
					writer.writeAttribute("type", "resource");
					writer.writeCharacters(name);
					writer.writeEndElement();
				} else {
					final BufferedImage bi;
					Object obj = this;
					if (obj instanceof VisualCanvas) {
						bi = ImageUtilities.checkoutImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = bi.createGraphics();
						paint(g,
								true);
						g.dispose();
					} else {
						bi = MiscAWT.paint(new Object[] {
								this
						}, null, false, false, true);
					}
					String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable() {
							return true;
						}
					}, 3);

					// write the key-resource combination
					writer.writeStartElement("property");
					writer.writeAttribute("key", "preview");
					writer.writeAttribute("type", "resource");
					writer.writeCharacters(name);
					writer.writeEndElement();
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}

		if (supportsLargePreview()) {
			// large preview
			try {
				// The large preview is 250x250 unless a Dimension is stored under
				// EXPORT_LARGE_PREVIEW.
				if (saveScaled) {
					// get the right preview dimensions (if defined)
					Dimension d = new Dimension(250, 250);
					Object kd = getTransientValue(EXPORT_LARGE_PREVIEW);
					if (kd != null && kd instanceof Dimension) {
						d = (Dimension) kd;
					}
					final BufferedImage bi = createPreviewImage(d);

					// add the resource
					String name = rm.addUniqueResource("large_preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable() {
							return true;
						}
					}, 3);

					// write the key-resource combination
					writer.writeStartElement("property");
					writer.writeAttribute("key", "large_preview");
					writer.writeAttribute("type", "resource");
					writer.writeCharacters(name);
					writer.writeEndElement();
				} else {
					final BufferedImage bi;
					Object obj = this;
					if (obj instanceof VisualCanvas) {
						bi = ImageUtilities.checkoutImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = bi.createGraphics();
						paint(g,
								true);
						g.dispose();
					} else {
						bi = MiscAWT.paint(new Object[] {
								this
						}, null, false, false, true);
					}
					String name = rm.addUniqueResource("large_preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable() {
							return true;
						}
					}, 3);

					// write the key-resource combination
					writer.writeStartElement("property");
					writer.writeAttribute("key", "large_preview");
					writer.writeAttribute("type", "resource");
					writer.writeCharacters(name);
					writer.writeEndElement();
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}

		super.outputXML(writer, rm);
	}

	/**
	 * Same output as the stream-writer version, in the older key/resource form. Here the large
	 * preview is always 250x250, and EXPORT_LARGE_PREVIEW is not consulted.
	 */
	public void outputXML(final PrintStream out, String offset, final ResourceManager rm) {

		trimProperties();

		if (supportsPreview()) {
			// preview
			try {
				if (saveScaled) {
					// get the right preview dimensions (if defined)
					final Dimension d = getMaximumPreviewSize();
					final BufferedImage bi = createPreviewImage(d);

					// add the resource
					String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable() {
							return true;
						}
					}, 3);

					// write the key-resource combination
					out.println(offset + "<key>preview</key>\n" + offset +
							"<resource>" + name + "</resource>");
				} else {
					final BufferedImage bi;
					Object obj = this;
					if (obj instanceof VisualCanvas) {
						bi = ImageUtilities.checkoutImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = bi.createGraphics();
						paint(g,
								true);
						g.dispose();
					} else {
						bi = MiscAWT.paint(new Object[] {
								this
						}, null, false, false, true);
					}
					String name = rm.addUniqueResource("preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable() {
							return true;
						}
					}, 3);

					// write the key-resource combination
					out.println(offset + "<key>preview</key>\n" + offset +
							"<resource>" + name + "</resource>");
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}

		if (supportsLargePreview()) {
			// large preview
			try {
				if (saveScaled) {
					// get the right preview dimensions (if defined)
					final Dimension d = new Dimension(250, 250);
					final BufferedImage bi = createPreviewImage(d);

					// add the resource
					String name = rm.addUniqueResource("large_preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable() {
							return true;
						}
					}, 3);

					// write the key-resource combination
					out.println(offset + "<key>large_preview</key>\n" + offset +
							"<resource>" + name + "</resource>");
				} else {
					final BufferedImage bi;
					Object obj = this;
					if (obj instanceof VisualCanvas) {
						bi = ImageUtilities.checkoutImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = bi.createGraphics();
						paint(g,
								true);
						g.dispose();
					} else {
						bi = MiscAWT.paint(new Object[] {
								this
						}, null, false, false, true);
					}
					String name = rm.addUniqueResource("large_preview.png", new EncodedResourceWriter() {
						public void encodeResource(OutputStream out) throws IOException {
							ImageUtilities.writePNG(bi, out);
						}

						public boolean isComparable() {
							return true;
						}
					}, 3);

					// write the key-resource combination
					out.println(offset + "<key>large_preview</key>\n" + offset +
							"<resource>" + name + "</resource>");
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}

		super.outputXML(out, offset, rm);
	}

	/**
	 * Creates the image for the object. If a key of EXPORT_LARGE_PREVIEW_MAKER exists in the transient value table,
	 * then it will be assumed to be of type VisualComponentPreviewMaker. If this isn't the case, or if no such key-
	 * value combination exists, then a standard preview-maker will be used.
	 */
	public BufferedImage createPreviewImage(Dimension d) {
		// Only EXPORT_LARGE_PREVIEW_MAKER is consulted, for both preview sizes. Without it, one
		// PreviewMaker per component is created on first use and reused.
		VisualComponentPreviewMaker vcpmaker = null;
		Object transientValue = getTransientValue(EXPORT_LARGE_PREVIEW_MAKER);
		if (transientValue != null && transientValue instanceof VisualComponentPreviewMaker) {
			vcpmaker = (VisualComponentPreviewMaker) transientValue;
		}
		if (vcpmaker == null) {
			if (VCPreviewMaker == null) {
				VCPreviewMaker = new PreviewMaker();
			}
			vcpmaker = VCPreviewMaker;
		}

		return vcpmaker.getPreview(this, d);
	}

	class PreviewMaker implements VisualComponentPreviewMaker {

		/**
		 * The size comes from the enclosing component, scaled by the smaller ratio to keep the
		 * aspect. For example, 800x600 into 120x120 gives ratios 0.15 and 0.2, so the result is
		 * 120x90. Each side is at least 1 pixel.
		 */
		public BufferedImage getPreview(VisualComponent c, Dimension d) {
			int w = VisualComponent.this.getWidth(),
					h = VisualComponent.this.getHeight();
			float widthRatio = ((float) (d.width)) / ((float) (w));
			float heightRatio = ((float) (d.height)) / ((float) (h));
			float ratio = Math.min(widthRatio, heightRatio);
			int newW = (int) (ratio * w);
			int newH = (int) (ratio * h);
			if (newW <= 0) {
				newW = 1;
			}
			if (newH <= 0) {
				newH = 1;
			}
			BufferedImage bi;
			if (c instanceof VisualCanvas) {
				DocumentEditor doc = SimpleDocumentEditor.get(c.getDocument());
				if (doc instanceof VisualDocumentEditor) {
					VisualDocumentEditor vd = (VisualDocumentEditor) doc;
					int[] indices = vd.getPageIndexForComponent(c);
					// A canvas that maps to exactly one page is drawn as the whole page, with
					// controls excluded from the rendering.
					if (indices.length == 1) {
						BufferedImage pageImage = ImageUtilities.checkoutImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = pageImage.createGraphics();
						g.addRenderingHints(qualityHints);
						g.setRenderingHint(KEY_INCLUDE_CONTROLS, VALUE_INCLUDE_CONTROLS_FALSE);
						AffineTransform t = new AffineTransform();
						t.setToScale(ratio, ratio);
						g.setTransform(t);
						VisualComponent[] components = vd.getPage(indices[0]);
						// Each page component is uncached to paint it live, and only those that
						// were cached before are cached again, even if painting fails. Uncaching
						// also clears their dirty flag.
						boolean[] cachedStates = new boolean[components.length];
						for (int i = 0; i < components.length; i++) {
							cachedStates[i] = components[i].isCached();
						}
						try {
							for (int i = 0; i < components.length; i++) {
								components[i].uncache();
								if (components[i] instanceof VisualCanvas) {
									((VisualCanvas) components[i]).paint(g, false, false);
								} else {
									components[i].paint(g, false);
								}
							}
						} finally {
							for (int i = 0; i < components.length; i++) {
								if (cachedStates[i]) {
									components[i].cache();
								}
							}
						}
						g.dispose();
						return pageImage;
					}
				}
				bi = ImageUtilities.checkoutImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				g.addRenderingHints(qualityHints);
				g.setRenderingHint(KEY_INCLUDE_CONTROLS,
						VALUE_INCLUDE_CONTROLS_FALSE);
				AffineTransform t = new AffineTransform();
				t.setToScale(ratio, ratio);
				g.setTransform(t);
				paint(g, true);
				g.dispose();
			} else {
				bi = MiscAWT.paint(new Object[] {
						c
				}, null, false, false, true);
			}
			return bi;
		}

	}


	/**
	 * Drives both supportsPreview() and supportsLargePreview().
	 */
	boolean supportsPrev = false;

	/**
	 * Indicates whether the visual component writes a preview image when it is saved.
	 */
	public boolean supportsPreview() {
		return supportsPrev;
	}

	/**
	 * Indicates whether the visual component writes a large preview image when it is saved.
	 *
	 * @return True if the object supports large previews, false otherwise.
	 */
	public boolean supportsLargePreview() {
		return supportsPrev;
	}

	public void setSupportsPreview(boolean supportsPrev) {
		this.supportsPrev = supportsPrev;
	}

	/**
	 * Gets the maximum preview size for the component.
	 *
	 * @return The maximum size of the preview image.
	 */
	public Dimension getMaximumPreviewSize() {
		// Maximum size for the small preview.
		return new Dimension(120, 120);
	}

	/**
	 * Get the last time that this component was cached, in System.currentTimeMillis() increments.
	 *
	 * @return The time that the component was cached.
	 */
	public long getLastCachedAt() {
		return lastCachedAt;
	}

	protected File getCachedFile() {
		String s = (String) getTransientValue(CACHE_IMAGE_PATH);
		if (s == null) {
			return null;
		}
		return new File(s);
	}

	/**
	 * Draws bi into bounds under g's current transform, optionally showing only the croppingRect
	 * part of the image. bi and g must not be null. bounds is read without a check. The transform
	 * is always restored on exit, and the clip is restored only if this method changed it.
	 */
	public static void drawImage(Graphics2D g, BufferedImage bi, Rectangle2D bounds, Rectangle croppingRect) {
		if (bi == null) {
			throw new NullPointerException("No buffered image was provided.");
		}
		if (g == null) {
			throw new NullPointerException("No graphics destination was provided.");
		}

		boolean printing = VALUE_PRINTING_TRUE.equals(g.getRenderingHint(KEY_PRINTING));

		// Antialiased image edges are used only when the hints already ask for antialiasing, the
		// transform rotates or skews, and the output is not for printing. A roaming preference of
		// "true" or "false" for "images.antialias" overrides that choice either way.
		boolean useAntiAliasing =
				((g.getRenderingHints().containsValue(RenderingHints.VALUE_ANTIALIAS_ON)
				) && AffineTransformUtils.isRotatedOrSkewed(g.getTransform()) && !printing);
		String useAntialiasingPref = PreferenceManager.roaming.getString("images.antialias", null);
		if ("false".equals(useAntialiasingPref)) {
			useAntiAliasing = false;
		} else if ("true".equals(useAntialiasingPref)) {
			useAntiAliasing = true;
		}

		double x = bounds.getX(),
				y = bounds.getY(),
				w = bounds.getWidth(),
				h = bounds.getHeight();

		AffineTransform originalTransform = g.getTransform();

		// The three corners are projected to device space, so a 0.4-pixel-wide image at a 2x scale
		// still counts as 0.8 pixels and is skipped.
		Point2D p1 = originalTransform.transform(new Point2D.Double(bounds.getX(), bounds.getY()), null),
				p2 = originalTransform.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY()), null),
				p3 = originalTransform.transform(new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight()), null);

		// 0-width/height checks
		if (p1.distance(p2) < 1.0) {
			return;
		}
		if (p1.distance(p3) < 1.0) {
			return;
		}

		Shape originalClipping = g.getClip();
		// On Windows the drawing is also skipped when the visible part of bounds inside the clip
		// is less than one pixel wide or high. Any exception while measuring this is logged and
		// the image is not drawn.
		if (OSTricks.usingWindows && originalClipping != null) {
			try {
				Rectangle2D clipBounds = MiscAWT.getBounds(originalClipping, g.getTransform(), null);
				Rectangle2D boundsBounds = MiscAWT.getBounds(bounds, g.getTransform(), null);
				Rectangle2D intersection = clipBounds.createIntersection(boundsBounds);
				double w2 = intersection.getWidth(),
						h2 = intersection.getHeight();
				// createIntersection reports a negative size when the rectangles do not overlap,
				// so the absolute value is compared against one pixel.
				if (w2 < 0) {
					w2 = -w2;
				}
				if (h2 < 0) {
					h2 = -h2;
				}
				if (w2 < 1.0 || h2 < 1.0) {
					// the clipped rectangle is too small to be visible
					return;
				}
			} catch (Exception e) {
				ErrorManager.println(e);
				return;
			}
		}
		// A Rectangle2D whose values are all whole numbers is turned into a Rectangle so it takes
		// the integer branch below. For example, (10.0, 20.0, 100.0, 50.0) becomes Rectangle(10,
		// 20, 100, 50), while (10.5, 20, 100, 50) stays on the unit-square branch.
		if (!(bounds instanceof Rectangle) &&
		    x - ((int) (x)) == 0.0 && y - ((int) (y)) == 0.0 &&
		    w - ((int) (w)) == 0.0 && h - ((int) (h)) == 0.0) {
			bounds = new Rectangle(((int) (x)), ((int) (y)), ((int) (w)), ((int) (h)));
		}

		GeneralPath imageClipping = null;
		boolean restoreClipping = false;
		String useClipping = PreferenceManager.roaming.getString("printing.useClipping", null);
		// The clip is traced from the image's pixels when printing, unless the
		// "printing.useClipping" preference is "false", or whenever that preference is "true".
		// restoreClipping is set only here, because this is the only path that changes the clip.
		if ((printing && !"false".equals(useClipping))
		    || "true".equals(useClipping)) {
			restoreClipping = true;
			imageClipping = new GeneralPath();
			ShrinkingLasso.tracePixels(imageClipping, bi, null, 5, 0);
		}

		try {

			if (bounds instanceof Rectangle) {
				Rectangle r2 = (Rectangle) bounds;
				if (r2.width == 0 || r2.height == 0) {
					return;
				}

				RenderingHints oldHints = prep(g);

				if (croppingRect == null) {
					Rectangle s = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
					// Maps the image's pixel rectangle onto r2 and then applies the caller's
					// transform, so one image pixel covers r2.width / bi.getWidth() user units.
					AffineTransform at = AffineTransformUtils.createTransform(s, r2);
					at.preConcatenate(originalTransform);
					g.setTransform(at);
					if (imageClipping != null) {
						g.clip(imageClipping);
					}
					_paintImage(g, bi, useAntiAliasing);
				} else {
					if (imageClipping != null) {
						imageClipping = Clipper.clipToRect(imageClipping, croppingRect);
						imageClipping.transform(AffineTransformUtils.createTransform(croppingRect, r2));
						g.clip(imageClipping);
					}
					// With a crop, the source sub-rectangle is scaled straight into r2 by
					// drawImage, and the traced clip is cut to the crop and moved into r2's space
					// first.
					g.drawImage(bi, r2.x, r2.y, r2.x + r2.width, r2.y + r2.height, croppingRect.x, croppingRect.y, croppingRect.x + croppingRect.width, croppingRect.y + croppingRect.height, null);
				}

				if (oldHints != null) {
					g.setRenderingHints(oldHints);
				}
			} else {
				// The scale is captured before g.scale(w, h). Afterwards getScaleX would include
				// w, and prep would nearly always switch to preview hints.
				double originalScaleX = g.getTransform().getScaleX();
				// From here the unit square (0,0)-(1,1) covers bounds, so the image and any crop
				// are mapped onto a 1x1 target.
				g.translate(x, y);
				g.scale(w, h);

				RenderingHints oldHints = prep(g, originalScaleX);

				if (croppingRect == null) {
					Rectangle s = new Rectangle(0, 0, bi.getWidth(), bi.getHeight()),
							d = new Rectangle(0, 0, 1, 1);
					AffineTransform at = AffineTransformUtils.createTransform(s, d);
					at.preConcatenate(g.getTransform());
					g.setTransform(at);
					if (imageClipping != null) {
						g.clip(imageClipping);
					}
					_paintImage(g, bi, useAntiAliasing);
				} else {
					if (imageClipping != null) {
						imageClipping = Clipper.clipToRect(imageClipping, croppingRect);
						imageClipping.transform(AffineTransformUtils.createTransform(croppingRect, new Rectangle(0, 0, 1, 1)));
						g.clip(imageClipping);
					}
					g.drawImage(bi, 0, 0, 1, 1, croppingRect.x, croppingRect.y, croppingRect.x + croppingRect.width, croppingRect.y + croppingRect.height, null);
				}

				if (oldHints != null) {
					g.setRenderingHints(oldHints);
				}
			}
		} finally {
			g.setTransform(originalTransform);
			if (restoreClipping) {
				g.setClip(originalClipping);
			}
		}
	}

	/**
	 * Filling the image rectangle with a TexturePaint lets the shape fill follow the antialiasing
	 * hint at the image edges. drawImage is used otherwise.
	 */
	private static void _paintImage(Graphics2D g, BufferedImage bi, boolean useAntiAliasing) {
		if (useAntiAliasing) {
			Rectangle s = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
			g.setPaint(new TexturePaint(bi, s));
			g.fill(s);
		} else {
			g.drawImage(bi, 0, 0, null);
		}
	}

	/**
	 * Prepares the given <code>Graphics2D</code> object to paint an image. If the absolute horizontal scale is
	 * greater than 2.5, or if <code>KEY_ANTIALIAS_IMAGES</code> is <code>VALUE_ANTIALIAS_IMAGES_OFF</code> and the
	 * scale is greater than 1, the current hints are replaced with <code>previewHints</code>.
	 *
	 * @return The previous RenderingHints object stored in the <code>Graphics2D</code> object,
	 *         if it was changed. Otherwise, null is returned.
	 */
	public static RenderingHints prep(Graphics2D g) {
		return prep(g, g.getTransform().getScaleX());
	}

	/**
	 * Because && binds tighter than ||, preview hints are used when the absolute scale is above
	 * 2.5, or when it is above 1 and image antialiasing is turned off. For example, scaleX -3
	 * becomes 3 and switches; 1.5 switches only when VALUE_ANTIALIAS_IMAGES_OFF is set.
	 */
	public static RenderingHints prep(Graphics2D g, double scaleX) {
		if (scaleX < 0.0) {
			scaleX = -scaleX;
		}
		Object obj = g.getRenderingHint(KEY_ANTIALIAS_IMAGES);

		if (obj != null && obj.equals(VALUE_ANTIALIAS_IMAGES_OFF) && scaleX > 1.0 ||
		    scaleX > 2.5) {
			RenderingHints hints = g.getRenderingHints();
			g.setRenderingHints(previewHints);
			return hints;
		}

		return null;
	}

	/**
	 * Moves p in place from its relative position in original to the same relative position in
	 * newRect. For example, original (0,0,100,100), newRect (50,50,200,200) and p (25,75) give
	 * (100,200).
	 */
	public static void scale(Point2D p, Rectangle2D original, Rectangle2D newRect) {
		double x = p.getX(), y = p.getY();
		x = (x - original.getX()) / original.getWidth();
		x = x * newRect.getWidth() + newRect.getX();
		y = (y - original.getY()) / original.getHeight();
		y = y * newRect.getHeight() + newRect.getY();
		p.setLocation(x, y);
	}

	/**
	 * Only the offsets are scaled, with no translation. Doubling the width doubles dx1 and dx2.
	 */
	public static Joint scale(Joint j, Rectangle2D original, Rectangle2D newRect) {
		float dx1 = j.dx1, dx2 = j.dx2, dy1 = j.dy1, dy2 = j.dy2;
		dx1 = (float) (dx1 * newRect.getWidth() / original.getWidth());
		dx2 = (float) (dx2 * newRect.getWidth() / original.getWidth());
		dy1 = (float) (dy1 * newRect.getHeight() / original.getHeight());
		dy2 = (float) (dy2 * newRect.getHeight() / original.getHeight());
		return new Joint(dx1, dy1, dx2, dy2, j.getType());
	}

	/**
	 * Changes r in place: its position is mapped like a point, and its size is scaled by the size
	 * ratio.
	 */
	public static void scale(Rectangle2D r, Rectangle2D original, Rectangle2D newRect) {
		double x = r.getX(), y = r.getY();
		x = (x - original.getX()) / original.getWidth();
		x = x * newRect.getWidth() + newRect.getX();
		y = (y - original.getY()) / original.getHeight();
		y = y * newRect.getHeight() + newRect.getY();
		double width = r.getWidth() * newRect.getWidth() / original.getWidth();
		double height = r.getHeight() * newRect.getHeight() / original.getHeight();
		r.setRect(x, y, width, height);
	}

	public static final String DIRTY_KEY = "dirty";

	public static final String DIRTY_TIME = "dirty.time";

	/**
	 * Rendering hint indicating that the component is being painted for printing.
	 */
	public static final RenderingHints.Key KEY_PRINTING = CustomRenderingHintsKey.getKey("printing");

	public static final Boolean VALUE_PRINTING_TRUE = Boolean.TRUE;

	public static final Boolean VALUE_PRINTING_FALSE = Boolean.FALSE;

	public static RenderingHints.Key KEY_ANTIALIAS_IMAGES = CustomRenderingHintsKey.getKey("always antialias images");

	public static Boolean VALUE_ANTIALIAS_IMAGES_DEFAULT = Boolean.TRUE;

	public static Boolean VALUE_ANTIALIAS_IMAGES_OFF = Boolean.FALSE;

	public static final RenderingHints.Key KEY_INCLUDE_CONTROLS = CustomRenderingHintsKey.getKey("include controls");

	public static final Boolean VALUE_INCLUDE_CONTROLS_FALSE = Boolean.FALSE;

	public static final Boolean VALUE_INCLUDE_CONTROLS_TRUE = Boolean.TRUE;

	public static final RenderingHints.Key KEY_RENDER_SCALED_CONTROLS = CustomRenderingHintsKey.getKey("scaled controls");

	public static final Boolean VALUE_RENDER_SCALED_CONTROLS_FALSE = Boolean.FALSE;

	public static final Boolean VALUE_RENDER_SCALED_CONTROLS_TRUE = Boolean.TRUE;

	public static final RenderingHints.Key KEY_RENDER_OBJECTS = CustomRenderingHintsKey.getKey("render all objects");

	public static final Boolean VALUE_RENDER_ALL_OBJECTS = Boolean.TRUE;

	public static final Boolean VALUE_RENDER_SELECTED_OBJECTS = Boolean.FALSE;

	public static final RenderingHints.Key KEY_PLAYBACK_MODE = CustomRenderingHintsKey.getKey("playback mode");

	public static final Boolean VALUE_PLAYBACK_MODE_FALSE = Boolean.FALSE;

	public static final Boolean VALUE_PLAYBACK_MODE_TRUE = Boolean.TRUE;

	/**
	 * Key designating the <code>Repaintable</code> owner of the object.
	 */
	protected static final String REPAINTABLE_KEY = "repaintable";

	/**
	 * Key specifying the visual quality during rendering.
	 */
	public static final RenderingHints.Key KEY_RESOLUTION = CustomRenderingHintsKey.getKey("resolution");

	/**
	 * Value specifying high-quality rendering.
	 */
	public static final Boolean VALUE_RESOLUTION_QUALITY = Boolean.TRUE;

	/**
	 * Value specifying fast rendering.
	 */
	public static final Boolean VALUE_RESOLUTION_SPEED = Boolean.FALSE;

	public static final RenderingHints.Key KEY_THUMBNAIL_RENDER = CustomRenderingHintsKey.getKey("thumbnail render");

	public static final Boolean VALUE_THUMBNAIL_RENDER_FALSE = Boolean.FALSE;

	public static final Boolean VALUE_THUMBNAIL_RENDER_TRUE = Boolean.TRUE;


	public static final String EXPORT_LARGE_PREVIEW = "export.large.preview";

	public static final String EXPORT_PREVIEW_MAKER = "export.preview.maker";

	public static final String EXPORT_LARGE_PREVIEW_MAKER = "export.large.preview.maker";

	/**
	 * Uses the ratio of areas, not lengths. Going from 100x100 to 200x200 gives a factor of 4, so
	 * a width of 2 becomes 8. Dash lengths shrink by a factor of no less than 0.1.
	 */
	public static Stroke scale(Stroke s, Rectangle2D originalRect, Rectangle2D newRect) {

		float newRatio = ((float) (newRect.getWidth() * newRect.getHeight())),
				oldRatio = ((float) (originalRect.getWidth() * originalRect.getHeight()));

		if (s instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) s;
			float[] dashArray = b.getDashArray();
			float newWidth = b.getLineWidth() * newRatio / oldRatio;

			if (dashArray == null || dashArray.length == 0) {
				return new BasicStroke(newWidth,
						b.getEndCap(),
						b.getLineJoin(),
						b.getMiterLimit());
			} else {
				for (int i = 0; i < dashArray.length; i++) {
					dashArray[i] = (float) (dashArray[i] * Math.max(newRatio / oldRatio,
							0.1));
				}
				return new BasicStroke(newWidth,
						b.getEndCap(),
						b.getLineJoin(),
						b.getMiterLimit(),
						dashArray,
						b.getDashPhase());
			}
		} else if (s instanceof WaveStroke) {
			WaveStroke w = (WaveStroke) s;
			float newWidth = w.getLineWidth() * newRatio / oldRatio;
			// Wave strokes keep a width and amplitude of at least 0.2 and a wavelength of at least
			// 4. Other stroke types are returned unchanged.
			return (new WaveStroke(((float) (Math.max(0.2, newWidth))),
					Math.max(4f, w.getWaveLength() * newRatio / oldRatio),
					(float) Math.max(0.2, w.getWaveAmplitude() * newRatio / oldRatio)));
		}

		return s;
	}

	/**
	 * The anchor rectangle or points read from the paint are scaled in place before a new paint is
	 * built from them. Paint types not listed are returned as they are.
	 */
	public static Paint scale(Paint p, Rectangle2D originalRect, Rectangle2D newRect) {
		if (p instanceof IsTexturePaint) {
			Rectangle2D r = ((IsTexturePaint) p).getAnchorRect();
			scale(r, originalRect, newRect);
			return new CachingTexturePaint(((IsTexturePaint) p).getImage(), r);
		} else if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r = ((RadialGradientPaintExt) p).getBounds();
			scale(r, originalRect, newRect);
			return new RadialGradientPaintExt(
					r,
					((RadialGradientPaintExt) p).getColors(),
					((RadialGradientPaintExt) p).getIntervals());
		} else if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart(),
					p2 = ((GradientPaintExt) p).getEnd();
			scale(p1, originalRect, newRect);
			scale(p2, originalRect, newRect);
			return new GradientPaintExt(
					p1, p2,
					((GradientPaintExt) p).getIntervals(),
					((GradientPaintExt) p).getColors(),
					((GradientPaintExt) p).isCyclic());
		} else if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1(),
					p2 = ((CircularGradientPaintExt) p).getPoint2();
			scale(p1, originalRect, newRect);
			scale(p2, originalRect, newRect);
			return new CircularGradientPaintExt(
					p1, p2,
					((CircularGradientPaintExt) p).getColors(),
					((CircularGradientPaintExt) p).getIntervals());
		} else if (p instanceof AngularGradientPaint) {
			Point2D p1 = ((AngularGradientPaint) p).getCenter(),
					p2 = ((AngularGradientPaint) p).getPoint2();
			scale(p1, originalRect, newRect);
			scale(p2, originalRect, newRect);
			return new AngularGradientPaint(
					p1, p2,
					((AngularGradientPaint) p).getColors(),
					((AngularGradientPaint) p).getIntervals());
		}
		return p;
	}


	/**
	 * Takes c's children and values, and ends with c's lock state, not this one's. Unlocking first
	 * keeps the lock from refusing the replacement.
	 */
	protected void assignComponent(VisualComponent c, boolean cloneChildren) {
		boolean shouldBeLocked = c.isLocked();
		setLocked(false);
		Vector newChildren = new Vector();
		if (cloneChildren) {
			newChildren = new Vector();
			for (int i = 0; i < c.getChildCount(); i++) {
				VisualComponent child = (VisualComponent) (c.getChildAt(i));
				VisualComponent clone = (VisualComponent) (child.cloneNode());
				// Each cloned child gets a random ID.
				clone.setID(((long) (Math.random() * Long.MAX_VALUE)));
				newChildren.add(clone);
			}
			replaceAll(DocumentNodeUtils.toDocumentNodeArray(newChildren), newChildren.size());

			// This relies on clone i matching c's child i. A trigger that was c now points to this
			// component, and a trigger among c's children points to the clone at the same index.
			// Other triggers are left unchanged.
			for (int i = 0; i < c.getChildCount(); i++) {
				VisualComponent child = (VisualComponent) (c.getChildAt(i));
				if (child instanceof VisualMember && ((VisualMember) (child)).isObjectAnimationSupported()) {
					VisualMember member = ((VisualMember) (child)),
							newMember = (VisualMember) (newChildren.get(i));
					ObjectAnimationSequence seq = member.getObjectAnimationSequence();
					VisualComponent trigger = seq.getTriggerComponent(c.getDocument());
					if (trigger == c) {
						newMember.getObjectAnimationSequence().setTriggerID(new Long(getID()));
					} else if (trigger != null) {
						if (c.getIndex(trigger) != -1) {
							int index = c.getIndex(trigger);
							VisualMember newTrigger = ((VisualMember) (newChildren.get(index)));
							newMember.getObjectAnimationSequence().setTriggerID(new Long(newTrigger.getID()));
						}
					}
				}
			}
		} else {
			replaceAll(c.getChildArray(), c.getChildCount());
		}

		assignValues(c, true);
		setLocked(shouldBeLocked);
	}

	/**
	 * Flips the paint across r. A texture's original image is flushed once its flipped copy
	 * exists. The anchor is read from a TexturePaint or a CachingTexturePaint.
	 */
	public static Paint flipPaintHorizontal(Paint p, Rectangle2D r) {
		if (p instanceof IsTexturePaint) {
			BufferedImage image1 = (((IsTexturePaint) p).getImage()),
					image2 = MiscAWT.flipHorizontal(image1);
			image1.flush();
			Rectangle2D anchorRect = null;
			if (p instanceof TexturePaint) {
				anchorRect = MiscAWT.flipHorizontal(((TexturePaint) p).getAnchorRect(),
						r);
			} else {
				anchorRect = MiscAWT.flipHorizontal(((CachingTexturePaint) p).getAnchorRect(),
						r);
			}
			return (new CachingTexturePaint(image2, anchorRect));
		} else if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r2 = ((RadialGradientPaintExt) p).getBounds();
			r2 = MiscAWT.flipHorizontal(r2, r);
			return (new RadialGradientPaintExt(r2,
					((RadialGradientPaintExt) p).getColors(),
					((RadialGradientPaintExt) p).getIntervals()));
		} else if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart(),
					p2 = ((GradientPaintExt) p).getEnd();
			p1 = MiscAWT.flipHorizontal(p1, r);
			p2 = MiscAWT.flipHorizontal(p2, r);
			return (new GradientPaintExt(p1, p2,
					((GradientPaintExt) p).getIntervals(),
					((GradientPaintExt) p).getColors(),
					((GradientPaintExt) p).isCyclic()));
		} else if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1(),
					p2 = ((CircularGradientPaintExt) p).getPoint2();
			p1 = MiscAWT.flipHorizontal(p1, r);
			p2 = MiscAWT.flipHorizontal(p2, r);
			return (new CircularGradientPaintExt(p1, p2,
					((CircularGradientPaintExt) p).getColors(),
					((CircularGradientPaintExt) p).getIntervals()));
		} else if (p instanceof AngularGradientPaint) {
			Point2D p1 = ((AngularGradientPaint) p).getCenter(),
					p2 = ((AngularGradientPaint) p).getPoint2();
			p1 = MiscAWT.flipHorizontal(p1, r);
			p2 = MiscAWT.flipHorizontal(p2, r);
			return (new AngularGradientPaint(p1, p2,
					((AngularGradientPaint) p).getColors(),
					((AngularGradientPaint) p).getIntervals()));
		}
		return (p);
	}

	/**
	 * Vertical counterpart of flipPaintHorizontal, with the same texture handling.
	 */
	public static Paint flipPaintVertical(Paint p, Rectangle2D r) {
		if (p instanceof IsTexturePaint) {
			BufferedImage image1 = (((IsTexturePaint) p).getImage()),
					image2 = MiscAWT.flipVertical(image1);
			image1.flush();
			Rectangle2D anchorRect = null;
			if (p instanceof TexturePaint) {
				anchorRect = MiscAWT.flipVertical(((TexturePaint) p).getAnchorRect(),
						r);
			} else {
				anchorRect = MiscAWT.flipVertical(((CachingTexturePaint) p).getAnchorRect(),
						r);
			}
			return (new CachingTexturePaint(image2, anchorRect));
		} else if (p instanceof RadialGradientPaintExt) {
			Rectangle2D r2 = ((RadialGradientPaintExt) p).getBounds();
			r2 = MiscAWT.flipVertical(r2, r);
			return (new RadialGradientPaintExt(r2,
					((RadialGradientPaintExt) p).getColors(),
					((RadialGradientPaintExt) p).getIntervals()));
		} else if (p instanceof GradientPaintExt) {
			Point2D p1 = ((GradientPaintExt) p).getStart(),
					p2 = ((GradientPaintExt) p).getEnd();
			p1 = MiscAWT.flipVertical(p1, r);
			p2 = MiscAWT.flipVertical(p2, r);
			return (new GradientPaintExt(p1, p2,
					((GradientPaintExt) p).getIntervals(),
					((GradientPaintExt) p).getColors(),
					((GradientPaintExt) p).isCyclic()));
		} else if (p instanceof CircularGradientPaintExt) {
			Point2D p1 = ((CircularGradientPaintExt) p).getPoint1(),
					p2 = ((CircularGradientPaintExt) p).getPoint2();
			p1 = MiscAWT.flipVertical(p1, r);
			p2 = MiscAWT.flipVertical(p2, r);
			return (new CircularGradientPaintExt(p1, p2,
					((CircularGradientPaintExt) p).getColors(),
					((CircularGradientPaintExt) p).getIntervals()));
		} else if (p instanceof AngularGradientPaint) {
			Point2D p1 = ((AngularGradientPaint) p).getCenter(),
					p2 = ((AngularGradientPaint) p).getPoint2();
			p1 = MiscAWT.flipVertical(p1, r);
			p2 = MiscAWT.flipVertical(p2, r);
			AngularGradientPaint x = new AngularGradientPaint(p1, p2,
					((AngularGradientPaint) p).getColors(),
					((AngularGradientPaint) p).getIntervals());
			return (x);
		}
		return (p);
	}

	/**
	 * Creates a new <code>DocumentNode</code> containing the visual component specified in the XML. Implicitly assumes
	 * that the current element is an "object" element, and that the cursor is currently over the start element event.
	 *
	 * @param docReader       The docReader containing the XML object.
	 * @param v               The list of resources, and other objects being loaded.
	 * @param printExceptions Whether to print exceptions as they occur or not.
	 * @param ignoreChapters  Whether to ignore chapter objects found in the XML.
	 * @return The component(s) created from this element of the XML, or null for an ignored chapter.
	 */
	public static DocumentNode[] createVisualComponent(StaxDocumentReader docReader,
	                                                   Hashtable v,
	                                                   boolean printExceptions,
	                                                   boolean ignoreChapters,
	                                                   FeedbackMonitor pm) {
		// The "type" attribute must be present. Unlisted types are built as VisualMember. A
		// chapter gives null only when ignoreChapters is true.
		XMLEvent e = docReader.currentEvent();
		String type = XMLUtils.getAttribute(e, "type");
		String resource = XMLUtils.getAttribute(e, "resource");
		DocumentNode[] ret;
		if (type.equals("canvas")) {    // a canvas was pasted.
			ret = new VisualCanvas[] {
					new VisualCanvas(docReader,
							resource,
							v,
							printExceptions, pm, null)
			};
		} else if (type.equals("transitionCanvas")) {
			ret = new TransitionCanvas[] {
					new TransitionCanvas(docReader,
							resource,
							v,
							printExceptions, pm, null)
			};
		} else if (type.equals("chapter")) {
			if (ignoreChapters) {
				ret = null;
			} else {
				ret = new VisualCanvasGroup[] {
						new VisualCanvasGroup(docReader,
								v,
								null, false, pm, null)
				};
			}
		} else {   // some other object was pasted
			ret = new VisualMember[] {
					VisualMember.createVisualMember(docReader,
							v,
							pm)
			};
		}

		return ret;
	}

	/**
	 * Creates the visual component specified in the XML.
	 *
	 * @param tag       The XML tag containing the XML object.
	 * @param v         The list of resources, and other objects being loaded. This
	 *                  should be specified from the document.
	 * @return The VisualComponent(s) created from this element of the XML, or null for a chapter.
	 */
	public static VisualComponent[] createVisualComponent(XMLTag tag,
	                                                      Hashtable v,
	                                                      boolean printExceptions,
	                                                      FeedbackMonitor pm) {
		// A wrapping "document" tag is stepped into first. Chapters always give null here.
		if (tag.getTag("document") != null) {
			tag = tag.getTag("document");
		}

		XMLTag type = tag.getTag("type");
		VisualComponent[] ret;
		if (type.getValue().equals("canvas")) {    // a canvas was pasted.
			ret = new VisualCanvas[] {
					new VisualCanvas(tag, v, printExceptions, pm, null)
			};
		} else if (type.getValue().equals("transitionCanvas")) {
			ret = new TransitionCanvas[] {
					new TransitionCanvas(tag, v, printExceptions, pm, null)
			};
		} else if (type.getValue().equals("chapter")) {
			return null;
		} else {   // some other object was pasted
			ret = new VisualMember[] {
					VisualMember.createVisualMember(tag,
							v,
							pm)
			};
		}

		return ret;
	}

	/**
	 * Returns the union of the children's bounds, or null if there are no children or the union is empty.
	 */
	public Rectangle2D getChildrenBounds() {
		Object[] children = getChildArray();
		if (children.length == 0) {
			return null;
		}

		Rectangle2D r = new Rectangle2D.Double();
		r.setRect((((VisualComponent) (children[0]))).getBounds());
		for (int i = 1; i < children.length; i++) {
			r.add((((VisualComponent) (children[i]))).getBounds());
		}
		// An empty or zero-sized union returns null instead of a rectangle.
		if (r.getWidth() == 0 || r.getHeight() == 0) {
			return null;
		}
		return r;
	}


	public boolean isAnimated() {
		// A parent counts as animated when any descendant does.
		for (int i = 0; i < getChildCount(); i++) {
			if (((VisualComponent) (getChildAt(i))).isAnimated()) {
				return true;
			}
		}
		return false;
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		// The panel is looked up on the document root's transient values, and anything else gives
		// null.
		Object obj = getDocument().getRoot().getTransientValue("visual.canvas.panel");
		if (obj instanceof VisualCanvasPanel) {
			return (VisualCanvasPanel) obj;
		} else {
			return null;
		}
	}

	/**
	 * An object that can be used for "locking" this object while it caches. It is created lazily by getCacheLock(),
	 * since it is transient.
	 */
	private transient Object _cacheLock = new Object();
	private static Object lockCheck = new Object();

	/**
	 * The static lockCheck guards creating the lock when the transient field is null, as after
	 * deserialization.
	 */
	protected Object getCacheLock() {
		synchronized( lockCheck ) {
			if ( _cacheLock == null ) _cacheLock = new Object();
		}
		return _cacheLock;
	}

}
