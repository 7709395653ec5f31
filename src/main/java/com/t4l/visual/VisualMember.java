/*
 * Base class for members that can be drawn on a canvas and transformed. Each member keeps its
 * alpha, affine transform, visibility, clipping shape, one look per mouse state, image filters,
 * cursor and softlinks as values in the component's property table, and its outlines and bounds
 * are derived from the untransformed outline a subclass supplies. paint(tick, g, ...) has three
 * routes: it hands off to an object animation, draws straight onto a copy of the graphics, or,
 * when a look or filter applies, renders offscreen, filters, applies the look and caches the
 * result per mouse mode until setDirty discards it. The static createVisualMember overloads turn
 * files, URLs, pasted objects and XML elements into members, dispatching on file type or the XML
 * type, and then convert deprecated shadow, filter and alpha values into looks. Softlink IDs live
 * in a transient vector that is written to the "softlinks" value before XML output and read back
 * from it on load.
 */
package com.t4l.visual;

import com.obberex.geom.Clipper;
import com.obberex.geom.RectangleReader;
import com.obberex.graphics.OptimizedGraphics2D;
import com.obberex.math.MathG;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CanTransform;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.filters.Opacity;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.raster.looks.LookTransform;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.effects.ManagedObjectAnimation;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.media.jai.PerspectiveTransform;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.ObjectUtils;

/**
 * The abstract base class for members that can be rendered on a canvas
 * and transformed.
 *
 * The bounds of a member include the bounds added by its look (for
 * example a drop shadow), unless they are requested without effects.
 */
public abstract class VisualMember extends VisualComponent implements HasTransparency, HasDropShadow, Exportable {

  //Properties

  public static final String ALPHA_KEY = "alpha";
  /**
   * Key of the stored AffineTransform. The setValue override rejects a transform whose determinant
   * is zero under this key, so getTransform, getInverseTransform, translate and setClipping can
   * all invert it.
   */
  public static final String TRANSFORM_KEY = "transform";
  /**
   * A missing value means visible. trimProperties removes the key while the member is visible, so
   * only hidden members save it.
   */
  public static final String VISIBLE_KEY = "visible";
  /**
   * Key of the clipping shape, kept in the member's own untransformed coordinates. getClipping
   * also accepts a URL here and replaces it with the downloaded shape.
   */
  public static final String CLIPPING_SHAPE_VALUE = "clipping shape";
  /**
   * Property keys of the three looks. getLook and setLook map MOUSE_NULL, MOUSE_ROLLOVER and
   * MOUSE_PRESSED onto these three keys, in that order.
   */
  public static final String LOOK_MOUSE_NULL = "look.default";
  public static final String LOOK_MOUSE_ROLLOVER = "look.rollover";
  public static final String LOOK_MOUSE_PRESSED = "look.pressed";
  public static final String BORDER_KEY = "border";
  public static final String BORDER_ACTIVE_KEY = "border on";
  public static final String FILTER_KEY = "filter";
  public static final String FILTER_ACTIVE_KEY = "filter active";
  public static final String FILTER_CACHED_IMAGE = "filtercache";
  public static final String CURSOR_KEY = "cursor";
  /**
   * Transient value that loadKeys fills with the path named by the "shadow" resource; assignMember
   * copies it from the source member.
   */
  public static final String SHADOW_IMAGE_PATH = "shadow image path";
  /**
   * Key of the ObjectAnimationSequence. getObjectAnimationSequence creates it lazily, and only for
   * types whose isObjectAnimationSupported returns true.
   */
  public static final String OBJECT_ANIMATION_SEQUENCE = "obj anim seq";

  /**
   * Attached to each look by loadKeys and setLook. Any property change on a look marks this member
   * dirty, which drops its cached look renderings and filter images.
   */
  PropertyChangeListener propertyListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      setDirty(true);
    }
  };

  /**
   * A single lock shared by every member. cache() and _getFilterCachedImage both hold it while
   * they read or replace filter-cache entries and cachedImage.
   */
  private static Object cachingLock = new Object();

  public static boolean ALWAYS_ACCEPT_CHILDREN = false;

  /**
   * When true, the file and URL importers try the animation reader before the image reader, and
   * the file importer also accepts swf files.
   */
  public static boolean SUPPORT_ANIMATIONS = false;

  /**
   * Key used both in DRAG_HASHTABLE and on the created members. When the drag table holds any
   * value for it, each imported member gets this value set to the string "true".
   */
  public static final String LIBRARY_MEMBER = "library member";

  /**
   * Static table read by the file and URL importers for a "name" override and the library flag. It
   * is cleared after each import that returns members, so values put here apply to the next such
   * import only.
   */
  public static final Hashtable DRAG_HASHTABLE = new Hashtable();

  private transient GeneralPath recycledPath;

  /**
   * Last filtered image produced or found by _getFilterCachedImage. cache() flushes it and checks
   * it back in to the ImageUtilities pool, then sets it to null.
   */
  transient BufferedImage cachedImage;

  public VisualMember() {
    boolean isLocked = isLocked();
    setLocked(false);
    setLocked(isLocked);
  }

  /**
   * Only the managed object animation counts here; an enabled ObjectAnimationSequence does not
   * make this method return true.
   */
  public boolean isAnimated() {
    if (this.isObjectAnimationActive()) {
      return true;
    }

    return false;
  }

  /**
   * Runs after the superclass has read the stored values. It then resolves the shadow resource,
   * rebuilds softlinkIDs from the "softlinks" value and attaches the look listener.
   */
  @Override
  public void loadKeys(final StaxDocumentReader docReader, final Hashtable resources)
  {
    super.loadKeys(docReader, resources);
    // The "shadow" value is a key into resources, not a path itself.
    final String shadowKey = (String) getValue("shadow");

    if (shadowKey != null)
    {
      File file = null;
      String path = null;
      Object obj = resources.get(shadowKey);

      // A URL or AuthenticatingURL becomes a File through MiscFile, a File is used as it is, and a
      // String is taken directly as the path. Any other type leaves path null, and nothing is
      // stored.
      if (obj instanceof URL)
      {
        file = MiscFile.getFile((URL) obj);
      }
      else if (obj instanceof AuthenticatingURL)
      {
        file = MiscFile.getFile((AuthenticatingURL) obj);
      }
      else if (obj instanceof File)
      {
        file = (File) obj;
      }
      else if (obj instanceof String)
      {
        path = (String) obj;
      }
      if (file != null)
      {
        path = file.getAbsolutePath();
      }
      if (path != null)
      {
        setTransientValue(SHADOW_IMAGE_PATH, path);
      }
    }

    // The lock is lifted so that clearing the softlinks value below takes effect on a locked
    // member too; the saved state is restored afterwards.
    final boolean wasLocked = isLocked();
    setLocked(false);
    if (getValue("softlinks") != null)
    {
      final String s = (String) getValue("softlinks");
      long[] slinks;
      // The IDs are appended after any already in softlinkIDs. For example, a value parsed into
      // {12, 40} adds 12 and then 40.
      slinks = XMLUtils.parseLongArray(s);
      if (slinks.length > 0)
      {
        for (int i = 0; i < slinks.length; i++)
        {
          this.softlinkIDs.add(new Long(slinks[i]));
        }
      }
      // The value is removed once it has been read, because outputXML writes it again from
      // softlinkIDs before each save.
      setValue("softlinks", null);
    }
    setLocked(wasLocked);

    // listen to the looks, so that any change to them marks this member dirty
    getLook(MOUSE_NULL).addPropertyChangeListener(this.propertyListener);
    // getLook never returns null, because it creates and stores an empty Look for a missing state.
    // Each of the three states therefore gets the listener.
    getLook(MOUSE_PRESSED).addPropertyChangeListener(this.propertyListener);
    getLook(MOUSE_ROLLOVER).addPropertyChangeListener(this.propertyListener);
  }

  /**
   * Same steps as the StAX overload, for a member read from an XMLTag tree instead of an event
   * stream. Both must keep the shadow, softlink and listener handling in step.
   */
  @Override
  public void loadKeys(final XMLTag tag, final Hashtable resources)
  {
    super.loadKeys(tag, resources);
    final String shadowKey = (String) getValue("shadow");

    if (shadowKey != null)
    {
      File file = null;
      String path = null;
      Object obj = resources.get(shadowKey);

      if (obj instanceof URL)
      {
        file = MiscFile.getFile((URL) obj);
      }
      else if (obj instanceof AuthenticatingURL)
      {
        file = MiscFile.getFile((AuthenticatingURL) obj);
      }
      else if (obj instanceof File)
      {
        file = (File) obj;
      }
      else if (obj instanceof String)
      {
        path = (String) obj;
      }
      if (file != null)
      {
        path = file.getAbsolutePath();
      }
      if (path != null)
      {
        setTransientValue(SHADOW_IMAGE_PATH, path);
      }
    }

    final boolean wasLocked = isLocked();
    setLocked(false);
    if (getValue("softlinks") != null)
    {
      final String s = (String) getValue("softlinks");
      long[] slinks;
      slinks = XMLUtils.parseLongArray(s);
      if (slinks.length > 0)
      {
        for (int i = 0; i < slinks.length; i++)
        {
          this.softlinkIDs.add(new Long(slinks[i]));
        }
      }
      // Removed after parsing for the same reason as in the StAX overload: outputXML regenerates
      // it.
      setValue("softlinks", null);
    }
    setLocked(wasLocked);

    // listen to the looks, so that any change to them marks this member dirty
    getLook(MOUSE_NULL).addPropertyChangeListener(this.propertyListener);
    getLook(MOUSE_PRESSED).addPropertyChangeListener(this.propertyListener);
    getLook(MOUSE_ROLLOVER).addPropertyChangeListener(this.propertyListener);
  }

  public abstract void assign(final Object source);

  /**
   *
   * @param c the visual member from which to copy properties.
   * @param cloneChildren if true, clone the children; otherwise skip them.
   */
  public void assignMember(final VisualComponent c, final boolean cloneChildren)
  {
    // Any other VisualComponent is rejected before anything is copied, so a failed call leaves
    // this member unchanged.
    if (!(c instanceof VisualMember))
    {
      throw new IllegalArgumentException("The argument should be a VisualMember, instead it was a " + c.getClass().getName());
    }
    assignComponent(c, cloneChildren);
    // The saved lock state is the source's, and it is applied to this member at the end. This
    // member therefore ends up locked exactly when the source is.
    final boolean wasLocked = c.isLocked();
    setLocked(false);
    final VisualMember source = (VisualMember) c;
    setTransientValue(VisualMember.SHADOW_IMAGE_PATH, source.getTransientValue(VisualMember.SHADOW_IMAGE_PATH));
    final Shape oldClipping = ((VisualMember) c).getClipping();
    if (oldClipping != null)
    {
      // The clipping is copied into a new GeneralPath and passed with includeTransform false,
      // because stored clippings are already untransformed and must not be inverted again.
      setClipping(new GeneralPath(oldClipping), false);
    }
    // The filter cache table is cleared, so the next filtered paint builds its images for this
    // member.
    setTransientValue(this.CACHE_FILTER_KEY, null);
    setLocked(wasLocked);
    // Marking the member dirty drops the cached look renderings and passes the dirty mark up to
    // the parent member and the canvas.
    setDirty(true);
  }

  /**
   * Adds only a type check and an identity shortcut; equality otherwise rests entirely on
   * VisualComponent.equals.
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (!(obj instanceof VisualMember))
    {
      return false;
    }
    if (obj == this)
    {
      return true;
    }
    if (!super.equals(obj))
    {
      return false;
    }
    return true;
  }

  /**
   * Accepts the closed range 0 to 1. For example, 1.2f or -0.1f throws and leaves the stored value
   * unchanged, while 0 and 1 are both allowed.
   */
  public void setAlpha(final float alpha)
  {
    if (alpha < 0 || alpha > 1.0f)
    {
      throw new IllegalArgumentException("The alpha value (" + alpha + ") must be between zero and one.");
    }

    setValue(ALPHA_KEY, new Float(alpha));
  }

  /**
   * A missing value reads as fully opaque, which matches trimProperties removing the key when
   * alpha is exactly 1.
   */
  public float getAlpha()
  {
    final Number f = (Number) getValue(ALPHA_KEY);
    if (f == null)
    {
      return 1;
    }
    return f.floatValue();
  }

  /**
   * Returns the outline of this object in its own, untransformed coordinates.
   */
  public abstract Shape getUntransformedOutline(boolean includeStroke);

  /**
   * Returns the transformed and clipped outline of this object.
   */
  public Shape getOutline(final boolean includeStroke)
  {
    // A fresh path is built on each call, so callers may keep or change the result freely.
    final GeneralPath path = new GeneralPath();
    return getOutline(includeStroke, path);
  }

  /**
   * Stores the transformed outline of this object in <code>dest</code>.
   * The outline is clipped by the clipping shape; if the default look is used,
   * the bounds of the look's image are stored instead.
   */
  public GeneralPath getOutline(final boolean includeStroke, GeneralPath dest)
  {
    // A null dest is allowed; the method then allocates its own path and returns it. Otherwise
    // dest is reset and filled, and the same object is returned.
    if (dest == null)
    {
      dest = new GeneralPath();
    }
    // The outline starts in the member's own space and is moved into canvas space before any
    // clipping or look bounds are worked out.
    getUntransformedOutline(includeStroke, dest);
    final AffineTransform transform = getTransform();
    dest.transform(transform);
    Rectangle2D bounds;
    bounds = MiscAWT.getBounds(dest, null, null);
    Look look = getLook(MOUSE_NULL);
    final Shape clipping = getClipping();
    // When the default look is used for these bounds, the look's image rectangle replaces the
    // clipped outline, so the result is a plain rectangle.
    final boolean lookUsed = look.isUsed(bounds);
    if (clipping != null && lookUsed == false)
    {
      // When RectangleReader yields a rectangle for the transformed clipping, the path is cut with
      // Clipper.clipToRect. A null result falls back to intersecting two Areas, which handles any
      // clipping shape.
      final Rectangle2D clippingBounds = RectangleReader.convert(clipping, transform);

      if (clippingBounds != null)
      {
        final Shape clippedBody = Clipper.clipToRect(dest, clippingBounds);
        dest.reset();
        dest.append(clippedBody, false);
      }
      else
      {
        final Area body = new Area(dest);
        body.intersect(new Area(transform.createTransformedShape(clipping)));
        dest.reset();
        dest.append(body, false);
      }
    }
    else if (lookUsed == true)
    {
      // A look with corners is cloned before its corners are changed, so the member's stored look
      // is left untouched by this query.
      if (clipping != null && look.getTransform().hasCorners())
      {
        look = (Look) look.clone();
        final Point2D oldTL = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
        final Point2D oldTR = new Point2D.Double(bounds.getMaxX(), bounds.getMinY());
        final Point2D oldBL = new Point2D.Double(bounds.getMinX(), bounds.getMaxY());
        final Point2D oldBR = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
        final Point2D newTL = look.getTransform().getTopLeft();
        final Point2D newTR = look.getTransform().getTopRight();
        final Point2D newBL = look.getTransform().getBottomLeft();
        final Point2D newBR = look.getTransform().getBottomRight();
        // Maps the outline's bounding rectangle onto the look's four corners, and then sends the
        // clipping's bounds through the same map. For example, with outline bounds 0,0 to 100,100,
        // clipping bounds 0,0 to 50,100 map to the left half of the corner quad.
        final PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(
                oldTL.getX(), oldTL.getY(),
                oldTR.getX(), oldTR.getY(),
                oldBL.getX(), oldBL.getY(),
                oldBR.getX(), oldBR.getY(),
                newTL.getX(), newTL.getY(),
                newTR.getX(), newTR.getY(),
                newBL.getX(), newBL.getY(),
                newBR.getX(), newBR.getY());
        final Rectangle2D clippedBounds = MiscAWT.getBounds(clipping, null, null);
        look.getTransform().setCorners(
                pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getY()), null),
                pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getY()), null),
                pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getMaxY()), null),
                pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getMaxY()), null));
        bounds = clippedBounds;
      }
      else if (clipping != null)
      {
        final Rectangle2D clippedBounds = MiscAWT.getBounds(clipping, null, null);
        bounds = clippedBounds;
      }
      // Each non-effect element in turn grows or moves the info's image bounds. Effect elements,
      // which include the shadow, are left out of the outline.
      final LookRenderingInfo info = new LookRenderingInfo(bounds);
      final LookElement[] elements = look.getElements();
      for (int a = 0; a < elements.length; a++)
      {
        if (elements[a] instanceof LookEffect == false)
        {
          elements[a].applyBounds(info);
        }
      }
      dest.reset();
      final Rectangle2D imageBounds = info.getImageBounds();
      dest.append(imageBounds, false);
    }
    return dest;
  }

  /**
   * Stores the untransformed outline of this object in <code>dest</code>.
   *
   * @param includeStroke true if the stroke should be used to determine the shape.
   *
   * @param dest a GeneralPath shape in which to store the shape data.
   *
   * @return the path the outline was stored in
   */
  public abstract GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest);

  /**
   * A URL value is downloaded and parsed once. The parsed shape, or null when the download or
   * parse failed, then replaces the URL, so later calls read the stored shape without downloading.
   */
  public Shape getClipping() {
    final Object obj = getValue(CLIPPING_SHAPE_VALUE);
    Shape shape = null;

    if (obj instanceof URL) {
      try {
        final String s = new String(MiscIO.download(new AuthenticatingURL((URL) obj), null));
        shape = MiscAWT.inputShape(s);
      } catch (final Exception e) {
        e.printStackTrace();
      }

      setValue(CLIPPING_SHAPE_VALUE, shape);
    } else {
      shape = (Shape) obj;
    }

    return shape;
  }

  /**
   * Takes the shape in transformed (canvas) coordinates; the two-argument overload converts it
   * back into member space.
   */
  public void setClipping(final Shape shape) {
    setClipping(shape, true);
  }

  public void setClipping(Shape shape, final boolean includeTransform) {
    // clipping shapes are stored untransformed; if includeTransform is true
    // the shape is given in transformed coordinates and is converted back
    // with the inverse transform.

    if (shape != null && includeTransform)
    {
      // A transform that cannot be inverted makes the call throw before the stored clipping
      // changes.
      AffineTransform t = getTransform();
      try {
        t = t.createInverse();
        shape = t.createTransformedShape(shape);
      } catch (final NoninvertibleTransformException e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    // A null shape removes the clipping. Either way the member is marked dirty so cached
    // renderings are rebuilt.
    setValue(CLIPPING_SHAPE_VALUE, shape);
    setDirty(true);
  }

  /**
   *
   * @return a copy of the transform used by this object
   */
  public AffineTransform getTransform()
  {
    // The stored transform is copied before it is returned, so changing the result does not move
    // the member. To change the transform, go through setValue with TRANSFORM_KEY.
    final AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);

    if (t == null)
    {
      // No stored transform means the identity.
      return new AffineTransform();
    }

      return new AffineTransform(t);
  }

  @Override
  public boolean getAllowsChildren()
  {
    return false;
  }

  /**
   * Bounds in canvas coordinates including the default look's effect elements, such as the drop
   * shadow.
   */
  public final Rectangle2D getBounds()
  {
    return getBounds(true);
  }

  /**
   * The same bounds, but with the effect elements of the default look left out.
   */
  public final Rectangle2D getBoundsWithoutEffects()
  {
    return getBounds(false);
  }

  /**
   * For a VisualComponent that is not a member, this falls back to its plain getBounds.
   */
  public static Rectangle2D getBoundsWithoutEffects(final VisualComponent c) {
    if (c instanceof VisualMember) {
      return ((VisualMember) c).getBoundsWithoutEffects();
    } else {
      return c.getBounds();
    }
  }

  /**
   * The outline includes the stroke and is transformed and clipped as in getOutline. Unlike
   * getOutline, the clipped bounds are then expanded by the look instead of being replaced.
   */
  private final Rectangle2D getBounds(final boolean includeEffects)
  {
    final GeneralPath shape = new GeneralPath();
    // With includeStroke true, the stroke width is part of the bounds.
    getUntransformedOutline(true, shape);

    final AffineTransform transform = getTransform();
    shape.transform(transform);

    Shape abstractShape = shape;

    final Shape clipping = getClipping();
    if (clipping != null)
    {
      // A rectangular clipping in canvas space uses the fast rectangle clipper; other clippings go
      // through Area intersection below.
      final Rectangle2D clippingRect = com.obberex.geom.RectangleReader.convert(clipping, transform);
      if (clippingRect != null)
      {
        abstractShape = com.obberex.geom.Clipper.clipToRect(shape, clippingRect);
      }
      else
      {
        final Area clippingArea;
        if (clipping instanceof Area)
        {
          clippingArea = (Area) clipping;
        }
        else
        {
          clippingArea = new Area(clipping);
        }
        clippingArea.transform(transform);
        final Area shapeArea = new Area(shape);
        shapeArea.intersect(clippingArea);
        abstractShape = shapeArea;
      }
    }

    Rectangle2D bounds;
    try {
      bounds = MiscAWT.getBounds(abstractShape, null, null);
    } catch (EmptyShapeException e) {
      // if the first segment is a move, return an empty rectangle at that point
      PathIterator iterator = shape.getPathIterator(null);
      float[] coords = new float[6];
      int k = iterator.currentSegment(coords);
      if (k == PathIterator.SEG_MOVETO)
        return new java.awt.geom.Rectangle2D.Float(coords[0], coords[1], 0, 0);

      // An empty outline whose first segment is not a move still raises EmptyShapeException to the
      // caller.
      throw e;
    }

    final Look look1 = getLook(MOUSE_NULL);

    // Bounds that LookRenderingInfo.isTrivial rejects skip the look entirely and are returned as
    // they are.
    if (LookRenderingInfo.isTrivial(bounds) == false)
    {
      final LookRenderingInfo info = new LookRenderingInfo(bounds);
      if (look1.isUsed(info))
      {
        final LookElement[] elements = look1.getElements();
        for (int a = 0; a < elements.length; a++) {
          // Effect elements join only when includeEffects is true; all other elements apply every
          // time, in the look's order.
          if (elements[a] instanceof LookEffect == false || includeEffects)
          {
            elements[a].applyBounds(info);
          }
        }
        return info.getImageBounds();
      }
    }
    return bounds;
  }

  /**
   * Includes the stroke but leaves out the transform, clipping and look. isLookUsed tests looks
   * against this rectangle.
   */
  public Rectangle2D getUntransformedBounds() {
    final GeneralPath p = new GeneralPath();
    getUntransformedOutline(true, p);
    return MiscAWT.getBounds(p, null, null);
  }

  /**
   * The bounds of the outline without stroke or look, in the member's own space unless
   * applyTransform; with considerClipping they are cut to the clipping.
   */
  public Rectangle2D getBounds(final boolean applyTransform, final boolean considerClipping) {
    // Uses includeStroke false and intersects the clipping before transforming, since both are
    // kept in member space.
    Shape s = getUntransformedOutline(false, new GeneralPath());
    final Shape clipping = getClipping();
    if (considerClipping && clipping != null) {
      final Area a = new Area(s);
      a.intersect(new Area(clipping));
      s = a;
    }
    if (applyTransform) {
      s = getTransform().createTransformedShape(s);
    }
    return s.getBounds2D();
  }

  /**
   * Rounds half up on the look-expanded bounds: a height of 10.5 gives 11, and 10.4 gives 10.
   */
  public int getHeight() {
    return (int) (getBounds().getHeight() + 0.5);
  }

  public int getWidth() {
    return (int) (getBounds().getWidth() + 0.5);
  }

  /**
   * Moves the cached filtered images to disk and releases the image held in memory.
   */
  public void cache() {
    // Each BufferedImage in the filter cache table is written out by MiscAWT.cache and replaced
    // under the same key by what that call returns. Entries that are no longer images are skipped.
    synchronized (cachingLock) {
      final Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
      if (cachedTable != null) {
        for(Enumeration e = cachedTable.keys();
            e.hasMoreElements();)
        {
          final CachedImageKey  key = (CachedImageKey) e.nextElement();
          final Object value = cachedTable.get(key);
          if (value instanceof BufferedImage)
          {
            final BufferedImage bi = (BufferedImage) value;
            try {
              // The cache ID is the unique ID, the digits 000, then the key's running number, read
              // as a long: unique ID 57 with key_id 3 gives 570003. Any failure, such as a number
              // too large for a long, leaves that image in memory.
              final long id = Long.decode(getUniqueID() + "000" + key.key_id);
              cachedTable.put(key, MiscAWT.cache(id, bi));
              bi.flush();
            } catch (final Exception ex) {
            }
          }
        }
        // The table is stored again so the moved entries are what later lookups find.
        setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
      }
      // The in-memory image is returned to the ImageUtilities pool and dropped;
      // _getFilterCachedImage reloads or rebuilds it when it is needed next.
      if (cachedImage != null) {
        cachedImage.flush();
        ImageUtilities.checkinImage(cachedImage);
        cachedImage = null;
      }
    }
    super.cache();
  }

  /**
   * Returns false when the member is not under any canvas.
   */
  protected boolean isInPlaybackMode() {
    return getCanvas() != null && getCanvas().vcpPlaybackMode();
  }

  public void setVisible(final boolean b)
  {
    setValue(VISIBLE_KEY, new Boolean(b));
  }

  /**
   * Takes bounds as they appear once the look's non-effect elements are applied, so the result on
   * screen matches rect.
   */
  public void setBounds(Rectangle2D rect) {

    Look mainLook = this.getLook(MOUSE_NULL);
    // With a corner-warped default look, only the look corners move. Each state's look that has
    // corners is fitted to rect, and the member's own geometry stays as it is.
    if (mainLook.getTransform().hasCorners()) {
      Look[] looks = {this.getLook(MOUSE_NULL), this.getLook(MOUSE_ROLLOVER), this.getLook(MOUSE_PRESSED)};
      for (int z = 0; z < looks.length; z++) {
        LookTransform transform = looks[z].getTransform();
        if (transform.hasCorners()) {
          transform.setCornerBounds(rect);
        }
      }
    } else {

      // Otherwise the non-effect elements are undone in reverse order. This gives the
      // untransformed bounds that, once the look is applied again, produce rect; transform() uses
      // the same forward and reverse passes.
      LookRenderingInfo info = new LookRenderingInfo(rect);

      // undo the look elements, last to first, to find the untransformed bounds
      LookElement[] elements = mainLook.getElements();
      for (int a=elements.length-1; a>=0; a--) {
        if (elements[a] instanceof LookEffect == false) {
          elements[a].applyInverseBounds(info);
        }
      }

      Rectangle2D inverseRect = info.getImageBounds();
      // A null result from the inverse pass is rejected with an IllegalArgumentException.
      if (inverseRect == null) {
        throw new IllegalArgumentException();
      } else {
        try {
          this.setUntransformedBounds(inverseRect);
        } catch (RuntimeException e) {
          // The input rectangle, the inverted rectangle and the look are printed to standard error
          // before the exception is rethrown unchanged.
          System.err.println("setBounds: rect = " + rect);
          System.err.println("setBounds: inverseRect = " + inverseRect);
          System.err.println("setBounds: mainLook = " + mainLook);
          throw e;
        }
      }
    }
  }

  /**
   * A missing value means visible.
   */
  public boolean isVisible() {
    final Boolean b = (Boolean) getValue(VISIBLE_KEY);
    if (b == null) {
      return true;
    }
    return b.booleanValue();
  }

  /**
   * Paints this VisualMember in the member group's
   * coordinate system, onto the graphics object provided.
   *
   * @param topleft if true then the object will be painted in the top left
   *                corner of the canvas, as in the case of thumbnails,
   *                rather than rendered in its place in 2D space
   */
  public void paint(final float frame, final Graphics g, final boolean topleft) {
    // previewMode is false here, so invisible or fully transparent members draw nothing.
    paint(frame, g, topleft, true, false);
  }

  /** override if the component wants to paint a custom clipping path. */
  public boolean paintClipping(final Graphics2D g2, final Shape clippedShape)
  {
    // Returning false makes paint clip the graphics to the clipping shape itself; an override that
    // returns true has handled the clipping on its own.
    return false;
  }

  public void resizeToScrollingPane(final Rectangle2D viewportBounds)
  {
  }

  /**
   * @param includeChildren true if the children should be rendered
   *                                 after _this_ is rendered
   */
  public void paint(final float frame, final Graphics g, final boolean topleft, final boolean includeChildren) {
    paint(frame, g, topleft, includeChildren, false);
  }

  /**
   * Paints at tick 0.
   */
  public final void paint(final Graphics g, final boolean topleft, final boolean includeChildren, final boolean previewMode) {
    paint(0, g, topleft, includeChildren, previewMode);
  }

  /**
   * Renders the member to the graphics object provided.
   *
   * @param g the graphics object onto which this visual member should be drawn
   * @param topleft true if this object should draw itself in the top left corner of
   *                the graphics object, rather than where it sits in 2D space
   * @param includeChildren true if this object should draw all its children after it
   *                draws itself. (In other words, if this is false, then it can be
   *                safely assumed that the children will already have been drawn somewhere else.)
   */
  public void paint(final float tick, final Graphics g, final boolean topleft, final boolean includeChildren, final boolean previewMode)
  {
    // A tick other than VisualCanvas.DEFAULT_TICK selects a frame. An active managed object
    // animation then draws the member instead of the normal path.
    if (isObjectAnimationActive() && (tick != VisualCanvas.DEFAULT_TICK))
    {
      getObjectAnimation().paint(tick,g,topleft,includeChildren,previewMode);
      return;
    }
    // A supported and enabled animation sequence comes second: the tick is turned into a fraction
    // of the sequence, and the sequence paints the member.
    if (tick != VisualCanvas.DEFAULT_TICK && isObjectAnimationSupported() && this.getObjectAnimationSequence().isEnabled())
    {
      final ObjectAnimationSequence seq = getObjectAnimationSequence();
      final float fraction = seq.convertToFraction(tick, seq.getTriggerType() == 2);
      seq.paint((Graphics2D)g,this,fraction);
      return;
    }

    // Preview mode also draws hidden members.
    if (previewMode == false && isVisible() == false) {
      return;
    }
    // All work happens on a copy of g, so composite, transform and clip changes do not reach the
    // caller's graphics. A plain Graphics2D copy is wrapped in OptimizedGraphics2D.
    Graphics2D g1;
    if (g instanceof OptimizedGraphics2D) {
      g1 = (Graphics2D) (g.create());
    } else {
      g1 = new OptimizedGraphics2D ((Graphics2D) (g.create()));
    }
    // These integer bounds include effects and are used only for the quick visibility test below.
    final Rectangle r = getBounds().getBounds();
    int tx = r.x;
    int ty = r.y;
    if (topleft) {
      tx = 0;
      ty = 0;
    }

    // Only members placed directly on a canvas are culled against the graphics' clip; nested
    // members are not culled here.
    if (getParent() instanceof VisualCanvas && g1.hitClip(tx, ty, r.width, r.height) == false) {
      g1.dispose();
      return;
    }

    // When the rendering hint asks for selected objects only, an unselected member skips painting,
    // and its children are skipped with it.
    if (g1.getRenderingHint(KEY_RENDER_OBJECTS) != null && g1.getRenderingHint(KEY_RENDER_OBJECTS).equals(VALUE_RENDER_SELECTED_OBJECTS) && isSelected() == false) {
      g1.dispose();
      return;
    }

    // Controls are left out by default. The hint is set on g1, so the copies made for children
    // carry it too.
    if (g1.getRenderingHint(KEY_INCLUDE_CONTROLS) == null) {
      g1.setRenderingHint(KEY_INCLUDE_CONTROLS, VALUE_INCLUDE_CONTROLS_FALSE);
    }

    // Outside preview mode, an alpha below 0.0001 counts as invisible.
    if (!previewMode && getAlpha() < 0.0001f) {
      g1.dispose();
      return;
    }

    final Composite oldComposite = g1.getComposite();
    float effectiveAlpha = getAlpha();

    // Member alpha below 1 is merged into the composite; preview mode paints at full opacity.
    if (effectiveAlpha < 1 && previewMode == false)
    {
      int renderRule = AlphaComposite.SRC_OVER;
      // Only SRC_OVER or CLEAR AlphaComposites are accepted, and a CLEAR rule is kept. Any other
      // rule or composite class disposes g1 and throws.
      if (oldComposite instanceof AlphaComposite) {
        final AlphaComposite ac = (AlphaComposite) oldComposite;
        if (ac.getRule() != AlphaComposite.SRC_OVER &&
                ac.getRule() != AlphaComposite.CLEAR) {
          g1.dispose();
          throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided an AlphaComposite that was not a SRC_OVER composite." +
                                             "  The default method only supports SRC_OVER composites; you need to either provide a" +
                                             " SRC_OVER composite or override the paint() method.");

        }
        // The alphas multiply: a member at 0.5 drawn under a composite of 0.8 paints at 0.4.
        effectiveAlpha *= ac.getAlpha();
        renderRule = ac.getRule();
      } else if (oldComposite != null) {
        g1.dispose();
        throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided a \"" + oldComposite.getClass().getName() + "." +
                                           "  The default method only supports AlphaComposite.SRC_OVER composites; you need to either provide this composite or override the paint() method.");
      }
      final Composite nuComposite = AlphaComposite.getInstance(renderRule, effectiveAlpha);
      g1.setComposite(nuComposite);
    }

    // myTransform starts as the graphics' current transform. originalTransform keeps that value
    // for drawing the finished look image later.
    final AffineTransform myTransform = new AffineTransform(g1.getTransform());
    final AffineTransform originalTransform = new AffineTransform(myTransform);
    // For thumbnails, the member's bounds, effects included, are shifted so their top left corner
    // lands at the origin.
    if (topleft) {
      final Rectangle2D memberBounds = getBounds();
      myTransform.translate(-memberBounds.getX(), -memberBounds.getY());
    }
    // The member's own transform comes last, so paintMember draws in untransformed coordinates.
    myTransform.concatenate(getTransform());
    final Shape clippingShape = getClipping();
    g1.setTransform(myTransform);
    // The mouse mode comes from KEY_MOUSE_MODE when that hint is set. Otherwise it is derived from
    // the mouse location and pressed hints; no location, or a point the member does not contain,
    // gives MOUSE_NULL.
    int mode = 0;
    final Integer mouseMode = (Integer) g1.getRenderingHint(KEY_MOUSE_MODE);
    if (mouseMode != null) {
      mode = mouseMode.intValue();
    } else {
      final Point2D mouseLoc = (Point2D) g1.getRenderingHint(KEY_MOUSE_LOCATION);
      Boolean pressed = (Boolean) g1.getRenderingHint(KEY_MOUSE_PRESSED);
      if (mouseLoc != null) {
        if (pressed == null) {
          pressed = Boolean.FALSE;
        }
        if (contains(mouseLoc)) {
          if (pressed.booleanValue()) {
            mode = MOUSE_PRESSED;
          } else {
            mode = MOUSE_ROLLOVER;
          }
        }
      }
    }

    // When the look or the member's image filter is used, the member is rendered into an
    // offscreen image, filtered, and the look is applied to it. Otherwise the member paints
    // straight onto g1.
    if (isLookUsed(mode) || isFilterActive())
    {
      LookRendering rendering;
      try {
        // A cached rendering for this mode is reused when present, and any error reading it leads
        // to a fresh render. setDirty clears the cache entries of all three modes, so any change
        // forces a new render.
        rendering = uncacheRendering("look.rendering." + mode);
      } catch (final Exception e) {
        ErrorManager.println(e);
        rendering = null;
      }

      // While a text box anywhere in this member's subtree is being edited, the cached rendering
      // is ignored and the image is rendered anew.
      final VisualTextBox vtb = getEditingTextBox(this);
      if (vtb != null && vtb.isEditing())
      {
        rendering = null;
      }
      if (rendering == null)
      {
        Look look = getLook(mode);
        final AffineTransform t = getTransform();
        final Shape untransformedOutline = this.getUntransformedOutline(true);
        // t is the member transform, so these bounds are the outline's bounds in canvas space.
        Rectangle2D bounds2D = MiscAWT.getBounds(untransformedOutline, t, null);
        // The tiny subtraction keeps rounding error from adding a pixel: 100.0000000001 minus 1e-7
        // rounds up to 100, while 100.0000000001 alone would round up to 101.
        final int imageWidth = MathG.ceilInt(bounds2D.getWidth() - .0000001);
        final int imageHeight = MathG.ceilInt(bounds2D.getHeight() - .0000001);
        Rectangle2D clippedBounds = null;
        if (clippingShape != null)
        {
          final Area clippingArea = new Area(clippingShape);
          final Rectangle2D untransformedBounds = MiscAWT.getBounds(untransformedOutline, t, null);
          clippingArea.intersect(new Area(untransformedBounds));
          clippedBounds = clippingArea.getBounds2D();
        }
        // An ARGB image of the computed size taken from the ImageUtilities pool; the LookRendering
        // built from it below takes it over.
        final BufferedImage bi1 = ImageUtilities.checkoutImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB, true);
        final Graphics2D gX = bi1.createGraphics();
        gX.setRenderingHints((RenderingHints) g1.getRenderingHints().clone());
        // Translating by the negative bounds origin and then applying t puts the outline's top
        // left at pixel 0,0. For example, outline bounds at 30,40 of size 100 by 50 paint into a
        // 100 by 50 image.
        gX.translate(-bounds2D.getX(), -bounds2D.getY());
        gX.transform(t);
        // A null clipping shape leaves the image unclipped, since Graphics2D.clip with null clears
        // the clip.
        gX.clip(clippingShape);
        paintMember(tick,gX);
        if (includeChildren) {
          paintMemberChildren(tick,gX,previewMode);
        }
        gX.dispose();
        // The member's filters run on the raw image before the look is applied, so look effects
        // work on the filtered pixels.
        if (isFilterActive()) filterMember(bi1);
        rendering = new LookRendering(bi1, true);
        // The image bounds keep the fractional origin of the outline but take the whole-pixel size
        // of the image.
        final Rectangle2D renderingBounds = new Rectangle2D.Double(bounds2D.getX(), bounds2D.getY(), imageWidth, imageHeight);
        rendering.setImageBounds(renderingBounds);
        // With a clipping, a corner-warped look is retargeted to the clipped part by the same
        // quad-to-quad map that getOutline uses. The clipped bounds are then made relative to the
        // image and handed to the rendering.
        if (clippedBounds != null) {
          if (look.getTransform().hasCorners()) {
            look = (Look) look.clone();
            final Point2D oldTL = new Point2D.Double(renderingBounds.getMinX(), renderingBounds.getMinY());
            final Point2D oldTR = new Point2D.Double(renderingBounds.getMaxX(), renderingBounds.getMinY());
            final Point2D oldBL = new Point2D.Double(renderingBounds.getMinX(), renderingBounds.getMaxY());
            final Point2D oldBR = new Point2D.Double(renderingBounds.getMaxX(), renderingBounds.getMaxY());
            final Point2D newTL = look.getTransform().getTopLeft();
            final Point2D newTR = look.getTransform().getTopRight();
            final Point2D newBL = look.getTransform().getBottomLeft();
            final Point2D newBR = look.getTransform().getBottomRight();
            final PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(
                    oldTL.getX(), oldTL.getY(),
                    oldTR.getX(), oldTR.getY(),
                    oldBL.getX(), oldBL.getY(),
                    oldBR.getX(), oldBR.getY(),
                    newTL.getX(), newTL.getY(),
                    newTR.getX(), newTR.getY(),
                    newBL.getX(), newBL.getY(),
                    newBR.getX(), newBR.getY());
            look.getTransform().setCorners(
                    pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getY()), null),
                    pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getY()), null),
                    pt.transform(new Point2D.Double(clippedBounds.getX(), clippedBounds.getMaxY()), null),
                    pt.transform(new Point2D.Double(clippedBounds.getMaxX(), clippedBounds.getMaxY()), null));
          }
          // For example, clipped bounds at 50,60 in an image whose bounds start at 30,40 become
          // 20,20, with the same width and height.
          clippedBounds.setFrame(clippedBounds.getX() - renderingBounds.getX(),
                                 clippedBounds.getY() - renderingBounds.getY(),
                                 clippedBounds.getWidth(),
                                 clippedBounds.getHeight());
          rendering.setCorners(clippedBounds);
        }
        look.apply(rendering);
        cacheRendering(rendering, "look.rendering." + mode);
      }
      // The finished image is drawn under the graphics' original transform, because the
      // rendering's image bounds are already in canvas space.
      final BufferedImage bi2 = rendering.getImage(true);
      g1.setTransform(originalTransform);
      final Rectangle2D imageBounds = rendering.getImageBounds();
      // In topleft mode the look image's own top left lands at the origin.
      if (topleft)
        g1.translate(-imageBounds.getX(), -imageBounds.getY());
      VisualComponent.drawImage(g1, bi2, imageBounds, null);
      rendering.flush();
    }
    else
    {
      // Direct route: paintClipping may draw the clipping itself and return true. Otherwise g1 is
      // clipped to the shape, in member space, because g1 already carries the member transform.
      if (clippingShape != null && paintClipping(g1, clippingShape) == false) {
        g1.clip(clippingShape);
      }
      paintMember(tick,g1);
      if (includeChildren) {
        paintMemberChildren(tick,g1,previewMode);
      }
    }
    g1.dispose();
  }

  /**
   * Depth-first search that starts at n itself and returns the first text box in editing state, or
   * null.
   */
  private VisualTextBox getEditingTextBox(DocumentNode n) {
    if (n instanceof VisualTextBox && ((VisualTextBox)n).isEditing()) {
      return (VisualTextBox) n;
    }
    for(int a=0; a<n.getChildCount(); a++) {
      VisualTextBox vtb = getEditingTextBox(n.getChildAt(a));
      if (vtb != null)
        return vtb;
    }
    return null;
  }

  protected final void paintMemberChildren(final Graphics g1, final boolean previewMode) {
    paintMemberChildren(0,g1,previewMode);
  }

  /**
   * Each child gets its own copy of the graphics and is painted in place, with its own children
   * included. The cast assumes every child is a VisualMember.
   */
  protected void paintMemberChildren(final float tick,final Graphics g1, final boolean previewMode) {
    for (int a = 0; a < getChildCount(); a++) {
      final Object obj = getChildAt(a);
      final Graphics2D g2 = (Graphics2D) (g1.create());
      ((VisualMember) obj).paint(tick,g2, false, true, previewMode);
      g2.dispose();
    }
  }

  public abstract void paintMember(float tick, Graphics2D g);

  public final void paintMember(final Graphics2D g) {
    paintMember(0, g);
  }

  /**
   * The base answer is true for both modes; subclasses can override it.
   */
  public boolean isPaintCacheable(final boolean previewMode) {
    return true;
  }

  /**
   * The stored transform's rotation angle from AffineTransformUtils, converted from radians to
   * degrees.
   */
  public float getRotation() {
    final AffineTransform transform = getTransform();
    final float theta = (float) Math.toDegrees(AffineTransformUtils.getRotationAngle(transform));
    return theta;
  }

  /**
   * Clips <code>newBounds</code> to the canvas and returns it.
   */
  public Rectangle2D getScalingTransform(final Rectangle2D oldBounds, final Rectangle2D newBounds)
  {
    getBounds();

    double x1 = newBounds.getX();
    double y1 = newBounds.getY();
    double x2 = newBounds.getX() + newBounds.getWidth();
    double y2 = newBounds.getY() + newBounds.getHeight();
    double canvasWidth = getCanvas().getWidth();
    double canvasHeight = getCanvas().getHeight();

    // Each edge is clamped to the canvas on its own, and newBounds itself is changed and returned.
    // Example: x -10 with width 50 on a canvas 800 wide becomes x 0 with width 40. The member must
    // be under a VisualCanvas.
    if (x1 < 0) x1 = 0;
    if (y1 < 0) y1 = 0;
    if (x2 > canvasWidth) x2 = canvasWidth;
    if (y2 > canvasHeight) y2 = canvasHeight;

    newBounds.setFrame(x1, y1, x2 - x1, y2 - y1);

    return newBounds;
  }

  /**
   * Moves this member by the given offset in canvas coordinates.
   * The offset is converted into the member's untransformed space
   * before the fill, stroke, clipping and member are translated.
   */
  public void translate(double dx, double dy)
  {
    // Locked members and zero offsets are ignored.
    if (isLocked()) {
      return;
    }
    if (dx == 0 && dy == 0) {
      return;
    }
    final double[] d = new double[6];
    AffineTransform transform;
    try {
      // A transform that cannot be inverted turns into a RuntimeException with its message.
      transform = getTransform().createInverse();
    } catch (final NoninvertibleTransformException e) {
      throw new RuntimeException(e.getLocalizedMessage());
    }
    transform.getMatrix(d);
    double x = dx;
    double y = dy;
    // Only the linear part of the inverse is applied, since an offset has no position. For a
    // transform that scales by 2, a canvas move of 10,0 becomes 5,0 in member space.
    dx = x * d[0] + y * d[2];
    dy = x * d[1] + y * d[3];

    // The fill paint, stroke paint and clipping move with the member in its own space;
    // translateMember, supplied by the subclass, moves the geometry.
    translateFill(dx, dy);
    translateStroke(dx, dy);
    translateClipping(dx, dy);
    translateMember(dx, dy);

    // The canvas thumbnails are cleared because the member has moved.
    final VisualCanvas vc = getCanvas();
    if (vc != null) {
      vc.clearThumbnails();
    }
  }

  /**
   * Moves the stored clipping in member space and stores it without applying the inverse transform
   * again.
   */
  protected void translateClipping(double dx, double dy)
  {
    Shape shape = getClipping();
    if (shape != null)
    {
      shape = MiscAWT.translate(shape, dx, dy);
      setClipping(shape, false);
    }
  }

  /**
   * t works in member space, and the result is stored without inverting the member transform.
   */
  protected void transformClipping(AffineTransform t)
  {
    Shape shape = getClipping();
    shape = t.createTransformedShape(shape);
    setClipping(shape, false);
  }

  public boolean canAcceptChild(final DocumentNode n)
  {
      return true;
  }

  public boolean contains(final Point2D p)
  {
    return contains(p, false);
  }

  /**
   * A hidden member misses every point unless ignoreVisibility is set; the hit test itself is
   * VisualComponent's.
   */
  public boolean contains(final Point2D p, final boolean ignoreVisibility)
  {
    if (ignoreVisibility == false && isVisible() == false)
    {
      return false;
    }
    return super.contains(p);
  }

  /**
   * Tested against the transformed, clipped outline with stroke, or against the look's image
   * rectangle when the default look is used.
   */
  public boolean intersects(final Rectangle2D r)
  {
    return getOutline(true).intersects(r);
  }

  /**
   * Only members implementing HasStroke carry a stroke paint to move.
   */
  protected void translateStroke(final double dx, final double dy) {
    if (this instanceof HasStroke) {
      final HasStroke s = (HasStroke) this;
      s.setStrokePaint(MiscAWT.translate(s.getStrokePaint(), dx, dy));
    }
  }

  public static boolean accepts(final DataFlavor[] flavors)
  {
    return true;
  }

  /**
   * @return true if this object scales proportionally
   */
  public boolean scalesProportionally()
  {
    return true;
  }

  /**
   * Creates VisualMembers from the file provided.  If the file
   * cannot be read an UnsupportedFileException is thrown.
   *
   * @param file the file to read.
   */
  public static final VisualMember[] createVisualMember(final File file, final FeedbackMonitor pm) throws Exception {
    return createVisualMember(file, pm, null);
  }

  /**
   * Reads a file into members. By file type it tries animations, images, rtf, plain text and then
   * the program's zipped XML documents, and refuses zip and jar. On success each member gets the
   * localized or dragged name, the "source" transient value and the library flag.
   */
  public static VisualMember[] createVisualMember(final File file, FeedbackMonitor pm, final ApplicationFrame f) throws Exception {
    // Without a monitor this method may open one, which is a modal dialog, so it must not run on
    // the event thread when a frame is given.
    if (pm == null && f != null && SwingUtilities.isEventDispatchThread()) {
      throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
    }

    final ApplicationFrame af = f;
    final int length = (int) file.length();
    FeedbackMonitor tempMonitor = null;

    // A progress monitor is shown only when the caller gave none and the file is over 300 KB
    // (307200 bytes). It is finished in the finally block on every path.
    if (f != null && pm == null && length > 1024 * 300) {
      tempMonitor = f.showFeedbackMonitor(Strings.Get("importingFilesMessage1"), Strings.Get("importingFilesTitle"));
      tempMonitor.setMaximum(length);
      if (tempMonitor.isCancelled()) {
        throw new UserCancelledException();
      }
      tempMonitor.setNote(Strings.Get("importingFilesMessage2", ""));

      tempMonitor.setProgress(0);
      tempMonitor.setIndeterminate(true);
      pm = tempMonitor;
    }

    VisualMember[] ret = null;
    Exception observedException = null;

    try {
      final String type = MiscIO.getFileType(file, true);

      // With SUPPORT_ANIMATIONS set, animation files are checked before images; without it, they
      // are still tried, but after images.
      if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsFile(file)) {
        Repaintable r = null;
        if (f != null)
        {
          r = f.getRepaintableDelegate();
        }
        final VisualMember m = VisualAnimationMember.createMember(file, r, pm);
        if (m != null)
        {
          ret = new VisualMember[] { m };
        }
      } else if (ImageUtilities.supportsReadingFileType(type)) {
        // A failing image read is logged and leaves ret null, which ends in
        // UnsupportedFileException below.
        try {
          ret = new VisualMember[] { new VisualImage(file, pm) };
        } catch (final Exception e) {
          ErrorManager.println(e);
        }
      } else if (VisualAnimationMember.supportsFile(file)) {
        Repaintable r = null;
        if (f != null)
        {
          r = f.getRepaintableDelegate();
        }
        final VisualMember m = VisualAnimationMember.createMember(file, r, pm);
        if (m != null)
        {
          ret = new VisualMember[] { m };
        }
      } else if (type.equals("rtf")) {
        final DefaultStyledDocument doc = new DefaultStyledDocument();
        final FileInputStream in = new FileInputStream(file);
        try {
          MiscAWT.getRTFEditorKit().read(in, doc, 0);
        } finally {
          in.close();
        }
        ret = new VisualMember[] { new VisualTextBox(doc) };
      } else if (SUPPORT_ANIMATIONS && type.equals("swf")) {
        // This branch returns at once, skipping the naming steps and the DRAG_HASHTABLE clearing
        // that follow the try.
        return new VisualMember[] { new VisualSWFMember(file) };
      } else if (type.equals("txt") || type.equals("text")) {
        ret = new VisualMember[] { new VisualTextBox(MiscIO.readFile(file).toString(), false) };
      } else if (type.equals("zip") || type.equals("jar")) {
        throw new UnsupportedFileException("Sorry, can't read file: " + file.getName(), file.getName());
      } else {
        try {
          long time = System.currentTimeMillis();
          DocumentNode[] c;
          // The roaming preference "sax.parsing" selects the StAX-based reader; otherwise the
          // tag-tree reader is used, and both feed the matching createVisualComponent.
          if (PreferenceManager.roaming.getBoolean("sax.parsing", false)) {
            final XMLZipSaxReader r = new XMLZipSaxReader(file, null, true, new String[] { "preview" }, true,
                    pm);
            r.read();
            c = createVisualComponent(r.getDocumentReader(), r.resourceMap, false, true, pm);
          } else {
            final XMLZipReader r = new XMLZipReader(file, null, true, new String[] { "preview" }, true, pm);
            r.read();
            c = createVisualComponent(r.getMainTag(), r.resourceMap, false, pm);
          }

          // A document with no internal_version, or one below 0.15, gets its text box insets
          // zeroed when its creator matches the checked name or its save path has the suffix
          // "button".
          for (int a = 0; a < c.length; a++)
          {
            final String creator = (String) c[a].getValue("creator");
            final Number internalVersion = (Number) c[a].getValue("internal_version");
            final String savePath = (String) c[a].getValue("save_path");
            final String suffix = savePath == null ? null : MiscIO.getSuffix(savePath, true);
            final boolean missingTextInsets = (internalVersion == null ? true : internalVersion.floatValue() < 0.15f);
            if (missingTextInsets && ("WebBlender".equals(creator) || "button".equals(suffix)))
            {
              stripTextInsets(c[a]);
            }
          }

          time = System.currentTimeMillis() - time;

          // Loads that take more than two minutes (120000 ms) are reported on standard output.
          if (time > 1000 * 60 * 2) {
            final double t = ((double) time) / (1000.0 * 60.0);
            System.out.println("Loading a file took " + t + " min (" + file.getAbsolutePath() + ")");
          }

          if (c != null) {
            final VisualMember[] m = new VisualMember[c.length];
            for (int a = 0; a < c.length; a++) {
              // Top-level groups are marked as clip art, and also as buttons when the file passes
              // the button file filter.
              if (c[a] instanceof VisualGroup) {
                if (Tech4Learning.getButtonFileFilter().accept(file.getParentFile(), file.getName())) {
                  c[a].setValue("button", Boolean.TRUE);
                }
                ((VisualGroup) c[a]).setClipArt(true);
              }
              // A whole canvas is cached and then converted into a single member.
              if (c[a] instanceof VisualCanvas) {
                ((VisualCanvas) c[a]).cache();
                m[a] = ((VisualCanvas) c[a]).convertToVisualMember(true);
              } else if (c[a] instanceof VisualMember) {
                m[a] = (VisualMember) c[a];
              } else {
                throw new RuntimeException("I saw a \"" + c[a].getClass().getName() + " and I was expecting a visual member...");
              }
            }
            // Null conversions are dropped: the non-null members are counted and copied into an
            // array of that size. If all are null, ret stays null.
            int nc = 0;
            for (int a = 0; a < m.length; a++) {
              if (m[a] != null) {
                nc++;
              }
            }
            if (nc > 0) {
              ret = new VisualMember[nc];
              nc = 0;
              for (int a = 0; a < m.length; a++) {
                if (m[a] != null) {
                  ret[nc++] = m[a];
                }
              }
            }
          } else {
            return null;
          }
        } catch (final Exception e) {
          // The error is kept; below, only a FileLockedException is rethrown, and any other error
          // is logged.
          observedException = e;
        }
      }
    } catch (final UserCancelledException e) {
      // Cancellation passes straight through; the finally block still closes the temporary
      // monitor.
      throw e;
    } finally {
      if (tempMonitor != null) {
        tempMonitor.finish();
      }
    }

    // A cancelled monitor wins over any result that was read.
    if (pm != null && pm.isCancelled()) {
      throw new UserCancelledException();
    }

    if (ret != null && ret.length > 0)
    {
      // The localized name is used only when it differs from the plain file name.
      String localizedName = MiscIO.getLocalizedFilename(file);
      if (localizedName.equals(file.getName()))
      {
        localizedName = null;
      }

      String dname = (String) DRAG_HASHTABLE.get("name");
      String library = (String) DRAG_HASHTABLE.get(LIBRARY_MEMBER);

      for (int i = 0; i < ret.length; i++)
      {
        // Each member is unlocked while it is renamed and tagged, and then its lock state is
        // restored.
        final boolean isLocked = ret[i].isLocked();
        ret[i].setLocked(false);

        if (localizedName != null)
        {
          ret[i].setName(localizedName);
        }

        ret[i].setTransientValue("source", file, true);

        // A drag name, set after the localized name, overrides it.
        if (dname != null)
        {
          ret[i].setName(dname);
        }

        if (library != null)
        {
          ret[i].setValue(LIBRARY_MEMBER, "true", true);
        }

        ret[i].setLocked(isLocked);
      }

      DRAG_HASHTABLE.clear();

      return ret;
    }
    // A locked file is reported as such. Every other failure prints the path, readability and type
    // to standard error and becomes an UnsupportedFileException.
    if (observedException instanceof FileLockedException)
    {
      throw observedException;
    }
    if (observedException != null)
    {
      ErrorManager.println(observedException);
    }
    System.err.println("file: " + file.getAbsolutePath());
    System.err.println("canRead(): " + file.canRead());
    System.err.println(MiscIO.getFileType(file, true));
    throw new UnsupportedFileException("Unable to read file: \"" + file + "\"", file.getName());
  }

  /**
   * Creates a VisualMember[] array from a URL.
   */
  public static VisualMember[] createVisualMember(final AuthenticatingURL url, final FeedbackMonitor pm) throws Exception {
    return createVisualMember(url, pm, null);
  }

  /**
   * Same dispatch as the file importer, for a URL. The name comes from the argument, else the drag
   * table's "name", else the URL's file part, and it is set on every resulting member.
   */
  public static VisualMember[] createVisualMember(final AuthenticatingURL url, final String name, final FeedbackMonitor pm, final ApplicationFrame f) throws Exception {
    if (pm == null && f != null && SwingUtilities.isEventDispatchThread()) {
      throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
    }

    final String dragname = (String) DRAG_HASHTABLE.get("name");

    String name2 = name;
    if (name2 == null)
    {
      name2 = dragname;
      if (name2 == null)
      {
        name2 = url.getFile();
      }
    }
    if (pm != null)
    {
      pm.setNote(Strings.Get("IO.DownloadingFileMessageColon") + " " + name2);
    }
    VisualMember[] ret = null;

    final String type = MiscIO.getFileType(url, true);

    if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsReadingFileType(type))
    {
      Repaintable r = null;
      if (f != null)
      {
        r = f.getRepaintableDelegate();
      }
      final VisualMember m = VisualAnimationMember.createMember(url, r, pm);
      if (m != null)
      {
        ret = new VisualMember[] { m };
      }
    }
    else if (ImageUtilities.supportsReadingFileType(type))
    {
      // Images are downloaded to a temporary file named after the last path segment without its
      // suffix; for example, .../pics/cat.png gives the name cat.
      String s = url.toString();
      String fileName = s.substring(s.lastIndexOf("/") + 1);
      fileName = MiscIO.getFileNameWithoutSuffix(fileName);
      final File file = FileManager.createTempFile(-1L, null, fileName, type, true);
      MiscIO.downloadURL(url, file, pm);
      // Cancellation is checked once the download returns, before the image is built.
      if (pm != null && pm.isCancelled())
      {
        throw new UserCancelledException();
      }
      final VisualMember m = new VisualImage(file, null);
      m.setName(fileName);
      ret = new VisualMember[] { m };
    }
    else
    {
      if (VisualAnimationMember.supportsReadingFileType(type))
      {
        Repaintable r = null;
        if (f != null)
        {
          r = f.getRepaintableDelegate();
        }
        final VisualMember m = VisualAnimationMember.createMember(url, r, pm);
        if (m != null)
        {
          ret = new VisualMember[] { m };
        }
      }
      else if (type.equals("rtf"))
      {
        final DefaultStyledDocument doc = new DefaultStyledDocument();
        final InputStream in = url.openStream();
        try
        {
          MiscAWT.getRTFEditorKit().read(in, doc, 0);
        }
        finally
        {
          in.close();
        }
        ret = new VisualMember[] { new VisualTextBox(doc) };
      }
      else if (type.equals("txt") || type.equals("text"))
      {
        ret = new VisualMember[] { new VisualTextBox(MiscIO.readFile(url).toString(), false) };
      }
      else if (type.equals("zip") || type.equals("jar"))
      {
        throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
      }
      else
      {
        try
        {
          DocumentNode[] c;
          if (PreferenceManager.roaming.getBoolean("sax.parsing", false))
          {
            final XMLZipSaxReader r = new XMLZipSaxReader(url, -1L, null, new String[] { "preview" }, pm);
            r.read();
            c = createVisualComponent(r.getDocumentReader(), r.resourceMap, false, true, pm);
          }
          else
          {
            final XMLZipReader r = new XMLZipReader(url, -1L, null, new String[] { "preview" }, pm);
            r.read();
            c = createVisualComponent(r.getMainTag(), r.resourceMap, false, pm);
          }

          // A null component array returns null without clearing the drag table.
          if (c == null)
          {
            return null;
          }

          for (int a = 0; a < c.length; a++)
          {
            final String creator = (String) c[a].getValue("creator");
            final Number internalVersion = (Number) c[a].getValue("internal_version");
            final String savePath = (String) c[a].getValue("save_path");
            final String suffix = savePath == null ? null : MiscIO.getSuffix(savePath, true);
            final boolean missingTextInsets = (internalVersion == null ? true : internalVersion.floatValue() < 0.15f);
            if (missingTextInsets && ("WebBlender".equals(creator) || "button".equals(suffix)))
            {
              stripTextInsets(c[a]);
            }
          }

          // Unlike the file importer, the array keeps its full length, and no group is marked as
          // clip art or button.
          final VisualMember[] m = new VisualMember[c.length];
          for (int a = 0; a < c.length; a++)
          {
            if (c[a] instanceof VisualCanvas)
            {
              m[a] = ((VisualCanvas) c[a]).convertToVisualMember(true);
            }
            else if (c[a] instanceof VisualMember)
            {
              m[a] = (VisualMember) c[a];
            }
            else
            {
              throw new RuntimeException("I saw a \"" + c[a].getClass().getName() + " and I was expecting a visual member...");
            }
          }
          ret = m;
        }
        catch (final Exception e)
        {
          // The error is logged; with ret still null, the method ends in UnsupportedFileException
          // unless the monitor was cancelled.
          ErrorManager.println(e);
        }
      }
    }

    if (ret != null && ret.length > 0)
    {
      final String library = (String) DRAG_HASHTABLE.get(LIBRARY_MEMBER);

      for (int i = 0; i < ret.length; i++)
      {
        if (name2 != null)
        {
          ret[i].setName(name2);
        }

        if (library != null)
        {
          ret[i].setValue(LIBRARY_MEMBER, "true", true);
        }
      }

      DRAG_HASHTABLE.clear();

      return ret;
    }
    if (pm != null && pm.isCancelled())
    {
      throw new UserCancelledException();
    }
    throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
  }

  /**
   * Zeroes the insets of every VisualTextBox in the subtree, the node itself included.
   */
  private static void stripTextInsets(final DocumentNode c)
  {
    if (c instanceof VisualTextBox)
    {
      final VisualTextBox vtb = (VisualTextBox) c;
      vtb.setInsets(new Insets(0, 0, 0, 0));
    }
    for (int a = 0; a < c.getChildCount(); a++)
    {
      stripTextInsets(c.getChildAt(a));
    }
  }

  public static VisualMember[] createVisualMember(final Object[] obj, final FeedbackMonitor pm) throws Exception {
    return createVisualMember(obj, pm, null);
  }

  /**
   * Converts each non-null entry in turn and joins the results in input order. Cancellation is
   * checked before each entry.
   */
  public static VisualMember[] createVisualMember(final Object[] obj, final FeedbackMonitor pm, final ApplicationFrame f) throws Exception {
    final Vector v = new Vector();
    for (int i = 0; i < obj.length; i++) {
      if (pm != null && pm.isCancelled()) {
        throw new UserCancelledException();
      }
      if (obj[i] != null) {
        final VisualMember[] m = createVisualMember(obj[i], pm, f);
        for (int a = 0; m != null && a < m.length; a++) {
          v.add(m[a]);
        }
      }
    }
    return (VisualMember[]) (v.toArray(new VisualMember[v.size()]));
  }

  public static VisualMember[] createVisualMember(final Object obj, final FeedbackMonitor pm) throws Exception {
    return createVisualMember(obj, pm, null);
  }

  /**
   * Turns handed-over data into members: lists, files, members, images, styled text, URLs and
   * strings each have their own branch.
   */
  public static VisualMember[] createVisualMember(final Object obj1, final FeedbackMonitor pm, final ApplicationFrame f) throws Exception {
    if (pm == null && f != null && SwingUtilities.isEventDispatchThread()) {
      throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
    }

    Object obj = obj1;
    // Nested arrays are unwrapped. A one-element array becomes its element, and a longer one
    // becomes a Vector for the List branch; for example, {{file}} becomes file.
    while (obj instanceof Object[]) {
      final Object[] t = (Object[]) obj;
      if (t.length == 1) {
        obj = t[0];
      } else {
        final Vector v = new Vector(t.length);
        for (int a = 0; a < t.length; a++) {
          v.add(t[a]);
        }
        obj = v;
      }
    }

    if (obj == null) {
      throw new NullPointerException("There was no data provided to make a new object.");
    } else if (obj instanceof List) {
      final List list = (List) obj;
      final Vector vector = new Vector();
      for (int a = 0; a < list.size(); a++) {
        if (pm != null && pm.isCancelled()) {
          throw new UserCancelledException();
        }
        VisualMember[] m;
        // File items go straight to the file importer, without the directory check applied to a
        // single File.
        if (list.get(a) instanceof File) {
          final File file = (File) list.get(a);
          m = VisualMember.createVisualMember(file, pm, f);
        } else {
          m = VisualMember.createVisualMember(list.get(a), pm, f);
        }
        // The results of each item are appended in list order.
        for (int b = 0; b < m.length; b++) {
          vector.add(m[b]);
        }
      }
      return (VisualMember[]) vector.toArray(new VisualMember[vector.size()]);
    } else if (obj instanceof File && ((File) obj).isDirectory() == false) {
      // A File that is a directory does not match here and ends in the final
      // UnsupportedFileException branch.
      return VisualMember.createVisualMember((File) obj, pm, f);
    } else if (obj instanceof VisualMember) {
      return new VisualMember[] { (VisualMember) obj };
    } else if (obj instanceof Image) {
      final BufferedImage bi = ImageUtilities.createBufferedImage((Image) obj);
      final VisualImage image = new VisualImage(bi);
      return new VisualMember[] { image };
    } else if (obj instanceof AttributedString) {
      final Paragraph p = new Paragraph((AttributedString) obj);
      final VisualTextBox t = new VisualTextBox(p.createDocument(false));
      // Marks text boxes that were made from pasted styled text.
      t.setTransientValue("pasted from attributed string", Boolean.TRUE);
      return new VisualMember[] { t };
    } else if (obj instanceof Paragraph) {
      final Paragraph p = (Paragraph) obj;
      final VisualTextBox t = new VisualTextBox(p.createDocument(false));
      t.setTransientValue("pasted from attributed string", Boolean.TRUE);
      return new VisualMember[] { t };
    } else if (obj instanceof ExtendedURL) {
      final ExtendedURL eurl = (ExtendedURL) obj;
      return VisualMember.createVisualMember(eurl.getAuthenticatingURL(), eurl.getName(), pm, f);
    } else if (obj instanceof URL) {
      final AuthenticatingURL aurl = new AuthenticatingURL((URL) obj);
      return VisualMember.createVisualMember(aurl, null, pm, f);
    } else if (obj instanceof AuthenticatingURL) {
      return VisualMember.createVisualMember((AuthenticatingURL) obj, null, pm, f);
    } else if (obj instanceof String) {
      // A string ending in a readable image suffix is first tried as an image URL. Any failure
      // there, or a null image, falls back to a text box holding the string.
      final String s = (String) obj;
      VisualTextBox t;

      try {
        final String suffix = MiscIO.getSuffix(s);
        if (ImageUtilities.supportsReadingFileType(suffix)) {
          final URL url = new URL(s);
          final BufferedImage bi = ImageUtilities.createBufferedImage(url);
          if (bi != null) {
            return new VisualMember[] { new VisualImage(bi) };
          }
        }
      } catch (final Exception e) {
      }

      t = new VisualTextBox(s, false);

      return new VisualMember[] { t };
    } else {
      System.err.println(obj.getClass().getName());
      throw new UnsupportedFileException("Unable to create object");
    }
  }

  /**
   * Reads one member element from a StAX stream. The type and optional resource attribute come
   * from the current start element, or from the first one when the reader sits at the document
   * start.
   */
  public static VisualMember createVisualMember(StaxDocumentReader docReader, final Hashtable resourceTable,
          final FeedbackMonitor pm) {
    String type = "undefined";
    String resource = null;
    if (docReader.currentEvent() == null || docReader.currentEvent().isStartDocument()) {
      // advance to the first start element
      try {
        while(docReader.hasNext()) {
          final XMLEvent event = docReader.nextEvent();
          if (event.isStartElement()) {
            type = XMLUtils.getAttribute(event, "type");
            resource = XMLUtils.getAttribute(event, "resource", null);
            break;
          }
        }
      } catch (final XMLStreamException ex) {
      }
    } else {
      type = XMLUtils.getAttribute(docReader.currentEvent(), "type");
      resource = XMLUtils.getAttribute(docReader.currentEvent(), "resource", null);
    }
    final StaxDocumentReader orgDocReader = docReader;
    // A resource attribute found in resourceTable redirects reading to a separate document. A File
    // or URL is opened and advanced to its "document" element, and the original reader is restored
    // after the member is built.
    if (resource != null && resourceTable.containsKey(resource))
    {
      // the member is stored in a separate resource; read it from there
      final Object value = resourceTable.get(resource);
      File sourceFile = null;
      if (orgDocReader != null)
      {
        sourceFile = orgDocReader.getSourceFile();
      }

      try
      {
        if (value instanceof File)
        {
          // The outer reader's source file is passed on when it has one; otherwise the resource
          // file itself is used.
          if (sourceFile == null)
            sourceFile = (File) value;
          docReader = new StaxDocumentReader((File) value, sourceFile);
        }
        else if (value instanceof URL)
        {
          docReader = new StaxDocumentReader((URL) value, sourceFile);
        }
        else
        {
          throw new IllegalArgumentException(
              "Cannot load from resource name:" + resource + " type:" + value.getClass());
        }

        xmlloop: while (docReader.hasNext())
        {
          final XMLEvent e = docReader.nextEvent();
          if (e.isStartElement())
          {
            final StartElement se = e.asStartElement();
            String name = se.getName().getLocalPart();
            if (name.equals("document"))
            {
              break xmlloop;
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    // Progress is the reader's current position, set only while it stays below the monitor's
    // maximum.
    if (pm != null && pm.isIndeterminate() == false) {
      final int k = docReader.currentPosition();
      if (k < pm.getMaximum()) {
        pm.setProgress(k);
      }
    }

    VisualMember returnValue = null;

    // The type string is matched exactly. An unknown type leaves returnValue null and throws after
    // the reader has been moved on.
    if (type.equals("shape")) {
      returnValue = new VisualShape(docReader, resourceTable, pm);
    } else if (type.equals("table")) {
      returnValue = new VisualTable(docReader, resourceTable, pm);
    } else if (type.equals("image")) {
      returnValue = new VisualImage(docReader, resourceTable, pm);
    } else if (type.equals("button")) {
      returnValue = new VisualButton(docReader, resourceTable, pm);
    } else if (type.equals("text")) {
      returnValue = new VisualTextBox(docReader, resourceTable, pm);
    } else if (type.equals("text/html")) {
      returnValue = new VisualHTMLTextBox(docReader, resourceTable, pm);

    } else if (type.equals("group") || type.equals("netcast")) {
      returnValue = VisualGroup.read(docReader, resourceTable, pm);

    } else if (type.equals("animation")) {
      returnValue = VisualAnimationMember.read(docReader, resourceTable, pm);
    } else if (type.equals("bubble")) {
      returnValue = VisualBubble.readBubble(docReader, resourceTable, pm);
    } else if (type.equals("box")) {
      returnValue = VisualShape.convertVisualBox(docReader, resourceTable, pm);
    } else if (type.equals("scroll")) {
      returnValue = VisualScrollPane.read(docReader, resourceTable, pm);
    } else if (type.equals("netcast_channel")) {
      returnValue = new VisualNetcastChannel(docReader, resourceTable, pm);
    } else if (type.equals("netcast_episode")) {
      returnValue = new VisualNetcastEpisode(docReader, resourceTable, pm);
    } else if (type.equals("swf")) {
      returnValue = new VisualSWFMember(docReader, resourceTable, pm);
    } else if (type.equals("t4lconnect_web_object")) {
      returnValue = new VisualWebBrowserMember.T4LConnect(docReader, resourceTable, pm);
    } else if (type.equals("teachertube_web_object")) {
      returnValue = new VisualWebBrowserMember.TeacherTube(docReader, resourceTable, pm);
    } else if (type.equals("wixie_web_object")) {
      returnValue = new VisualWebBrowserMember.Wixie(docReader, resourceTable, pm);
    } else if (type.equals("youtube_web_object")) {
      returnValue = new VisualWebBrowserMember.T4LConnect(docReader, resourceTable, pm);
    }

    docReader = orgDocReader;

    // skip to the end of this member's element
    try
    {
      // Skips forward until an end element is consumed or the next event is a start element, so
      // the caller continues after this member's element.
      if (!docReader.currentEvent().isEndElement())
      {
        xmlloop : while ( (docReader.hasNext()) && (!docReader.peek().isStartElement()) )
        {
          if (docReader.nextEvent().isEndElement())
            break xmlloop;
        }
      }
    } catch (Exception e) {
    }

    // Deprecated shadow, filter and alpha values are converted for every member created here.
    if (returnValue != null) {
      VisualMember.filterDeprecatedFeatures(returnValue);

      return returnValue;
    } else {
      throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + type + "\".  I don't know how to interpret this object.");
    }
  }


  /**
   * Same dispatch for an XMLTag tree. The type comes from a child tag named "type" and is
   * lowercased before matching, and a missing tag throws.
   */
  public static VisualMember createVisualMember(final XMLTag tag, final Hashtable resourceTable, final FeedbackMonitor pm) {
    final XMLTag type = tag.getTag("type");

    if (type == null) {
      throw new IllegalArgumentException("The XML object provided didn't declare what object type it is.");
    }

    final String t = type.getValue().toLowerCase();

    if (pm != null && pm.isIndeterminate() == false) {
      // Progress is the tag's offset from the root, set only below the monitor's maximum.
      final int k = XMLTag.getOffsetFromRoot(tag);
      if (k < pm.getMaximum()) {
        pm.setProgress(k);
      }
    }

    VisualMember returnValue = null;

    if (t.equals("shape")) {
      returnValue = new VisualShape(tag, resourceTable, pm);
    } else if (t.equals("table")) {
      returnValue = new VisualTable(tag, resourceTable, pm);
    } else if (t.equals("image")) {
      returnValue = new VisualImage(tag, resourceTable, pm);
    } else if (t.equals("button")) {
      returnValue = new VisualButton(tag, resourceTable, pm);
    } else if (t.equals("text")) {
      returnValue = new VisualTextBox(tag, resourceTable, pm);
    } else if (t.equals("text/html")) {
      returnValue = new VisualHTMLTextBox(tag, resourceTable, pm);

    } else if (t.equals("group") || t.equals("netcast")) {
      returnValue = VisualGroup.read(tag, resourceTable, pm);

    } else if (t.equals("animation")) {
      returnValue = VisualAnimationMember.read(tag, resourceTable, pm);
    } else if (t.equals("bubble")) {
      returnValue = VisualBubble.readBubble(tag, resourceTable, pm);
    } else if (t.equals("box")) {
      returnValue = VisualShape.convertVisualBox(tag, resourceTable, pm);
    } else if (t.equals("scroll")) {
      returnValue = VisualScrollPane.read(tag, resourceTable, pm);
    } else if (t.equals("netcast_channel")) {
      returnValue = new VisualNetcastChannel(tag, resourceTable, pm);
    } else if (t.equals("netcast_episode")) {
      returnValue = new VisualNetcastEpisode(tag, resourceTable, pm);
    } else if (t.equals("swf")) {
      returnValue = new VisualSWFMember(tag, resourceTable, pm);
    } else if (t.equals("t4lconnect_web_object")) {
      returnValue = new VisualWebBrowserMember.T4LConnect(tag, resourceTable, pm);
    } else if (t.equals("teachertube_web_object")) {
      returnValue = new VisualWebBrowserMember.TeacherTube(tag, resourceTable, pm);
    } else if (t.equals("wixie_web_object")) {
      returnValue = new VisualWebBrowserMember.Wixie(tag, resourceTable, pm);
    } else if (t.equals("youtube_web_object")) {
      returnValue = new VisualWebBrowserMember.YouTube(tag, resourceTable, pm);
    }

    if (returnValue != null) {
      VisualMember.filterDeprecatedFeatures(returnValue);

      return returnValue;
    } else {
      throw new IllegalArgumentException("The XML object provided an unsupported type: \"" + t + "\".  I don't know how to interpret this object.");
    }
  }

  /**
   * Converts old shadow, filter and alpha properties into looks and removes them.
   */
  private static void filterDeprecatedFeatures(final VisualMember m) {
    // Animation members keep their looks untouched, but their old shadow values are still removed
    // below.
    if (m instanceof VisualAnimationMember) {
      // do nothing
    } else {
      final Look[] array = new Look[] {
        m.getLook(MOUSE_NULL), m.getLook(MOUSE_ROLLOVER), m.getLook(MOUSE_PRESSED)
      };
      // Each of the three looks receives the same shadow settings.
      for (int a = 0; a < array.length; a++) {
        final Number angle = (Number) m.getValue("shadow angle");
        final Number offset = (Number) m.getValue("shadow offset");
        final Number diffusion = (Number) m.getValue("shadow blur");
        final Number alpha = (Number) m.getValue("shadow alpha");
        final Color color = (Color) m.getValue("shadow color");
        final Boolean active = (Boolean) m.getValue("shadow on");
        // Old angles are in degrees, and the look takes radians a quarter turn less: 90 degrees
        // becomes 0, and 180 becomes pi/2.
        if (angle != null) {
          array[a].getEffect().setShadowAngle(Math.PI * angle.doubleValue() / 180d - Math.PI / 2d);
        }
        if (offset != null) {
          array[a].getEffect().setShadowOffset(offset.doubleValue());
        }
        if (diffusion != null) {
          array[a].getEffect().setShadowAmount(diffusion.doubleValue());
        }
        if (alpha != null) {
          array[a].getEffect().setShadowOpacity(alpha.doubleValue());
        }
        // Only a stored "shadow on" flag switches the effect to a drop shadow and sets whether it
        // is active.
        if (active != null) {
          array[a].getEffect().setActive(active.booleanValue());
          array[a].getEffect().setEffectType("shadow");
          array[a].getEffect().setShadowType("drop");
        }
      }
    }
    m.setValue("shadow angle", null);
    m.setValue("shadow offset", null);
    m.setValue("shadow blur", null);
    m.setValue("shadow alpha", null);
    m.setValue("shadow color", null);
    m.setValue("shadow on", null);

    // filters
    for (int a = 0; a < 2; a++)
    {
      // Pass 0 handles rollover and pass 1 handles pressed, each with its own old filter and alpha
      // keys.
      final int state = (a == 0 ? MOUSE_ROLLOVER : MOUSE_PRESSED);
      String key = (a == 0 ? "rolled_filter" : "pressed_filter");
      Object filter = m.getValue(key);
      if (filter != null) {
        // A one-element filter array is unwrapped, so a lone MultiFilter is installed directly.
        if (filter instanceof ImageFilter[] && ((ImageFilter[]) filter).length == 1) {
          filter = ((ImageFilter[]) filter)[0];
        }

        if (filter instanceof MultiFilter) {
          final MultiFilter multiFilter = (MultiFilter) filter;
          m.getLook(state).getImageFilter().setFilter(multiFilter);
        }
        else if (filter instanceof ImageFilter[])
        {
          final ImageFilter[] filters = (ImageFilter[])filter;
          for (int b = 0; b < filters.length; b++) {
            if (filters[b] instanceof Opacity) {
              final Opacity opacity = (Opacity) filters[b];
              m.getLook(state).getImageFilter().setOpacity(opacity.getAmount());
            } else if (filters[b] instanceof BrightnessContrast) {
              final BrightnessContrast bc = (BrightnessContrast) filters[b];
              // Brightness and contrast are mapped with 2x minus 1, so 0.5 becomes 0 and 1 becomes
              // 1.
              final MultiFilter mf = new MultiFilter(0, 2 * bc.getBrightness() - 1, 2 * bc.getContrast() - 1, 0, 0, 0, 0);
              final Look look = m.getLook(state);
              look.setFilter(mf);
            } else if (filters[b] instanceof HSLAdjust) {
              final HSLAdjust h = (HSLAdjust) filters[b];
              final MultiFilter mf = new MultiFilter(0, h.getLig(), 0, h.getHue(), h.getSat(), 0, 0);
              final Look look = m.getLook(state);
              look.setFilter(mf);
            } else {
              // Any other filter is baked in. The member is painted into an image one pixel larger
              // than its bounds (100 by 50 gives 101 by 51), filtered, and stored as the
              // MultiFilter's image.
              final Rectangle r = m.getBounds().getBounds();
              BufferedImage bi = ImageUtilities.checkoutImage( (int)(r.getWidth() + 1), (int)(r.getHeight() + 1), BufferedImage.TYPE_INT_ARGB, true);
              final Graphics2D g = bi.createGraphics();
              g.translate(-r.x, -r.y);
              m.paintMember(0,g);
              g.dispose();
              final BufferedImage filtered = filters[b].filter(bi);
              if (filtered != bi) {
                ImageUtilities.checkinImage(bi);
                bi = filtered;
              }
              final MultiFilter mf = new MultiFilter();
              mf.setImage(bi);
              ImageUtilities.checkinImage(bi);
              final Look look = m.getLook(state);
              look.setFilter(mf);
            }
          }
        } else if (Debugger.isDebugging()) {
          throw new RuntimeException("unexpected filter: " + filter.getClass().getName());
        }
      }
      // The old key is removed whether or not its value was understood.
      m.setValue(key, null);

      // alphas
      key = (a == 0 ? "rolled_alpha" : "pressed_alpha");
      final Object alpha = m.getValue(key);
      // An old per-state alpha becomes the opacity of that look's image filter.
      if (alpha != null) {
        if (alpha instanceof Number) {
          final float k = ((Number) alpha).floatValue();
          m.getLook(state).getImageFilter().setOpacity(k);
        } else if (Debugger.isDebugging()) {
          throw new RuntimeException("unexpected alpha: " + alpha.getClass().getName());
        }
      }
      m.setValue(key, null);
    }

    // A non-empty alt text becomes the member's name.
    if (m.getValue("html.alttag") != null) {
      final String alt = (String) m.getValue("html.alttag");
      if (alt.length() > 0) {
        m.setName(alt);
      }
    }
  }

  /**
   * The listener moves from the old look to the new one, so only current looks mark the member
   * dirty. Setting the same object again is ignored.
   */
  public void setLook(final int mouseState, final Look value)
  {
    final Look oldLook = getLook(mouseState);
    if (oldLook == value)
    {
      return;
    }
    String key;
    if (mouseState == MOUSE_NULL)
    {
      key = LOOK_MOUSE_NULL;
    } else if (mouseState == MOUSE_ROLLOVER) {
      key = LOOK_MOUSE_ROLLOVER;
    } else if (mouseState == MOUSE_PRESSED) {
      key = LOOK_MOUSE_PRESSED;
    } else {
      throw new IllegalArgumentException("unrecognized state: " + mouseState);
    }
    oldLook.removePropertyChangeListener(this.propertyListener);
    // A null value removes the stored look; the next getLook then creates a fresh empty one.
    setValue(key, value);
    setDirty(true);
    if (value != null) {
      value.addPropertyChangeListener(this.propertyListener);
    }

  }

  /**
   * Unknown states throw. A missing look is created, stored with setValue and returned, so
   * repeated calls return the same object.
   */
  public Look getLook(final int mouseState) {
    String key;
    if (mouseState == MOUSE_NULL)
    {
      key = LOOK_MOUSE_NULL;
    }
    else if (mouseState == MOUSE_ROLLOVER)
    {
      key = LOOK_MOUSE_ROLLOVER;
    }
    else if (mouseState == MOUSE_PRESSED)
    {
      key = LOOK_MOUSE_PRESSED;
    }
    else
    {
      throw new IllegalArgumentException("unrecognized state: " + mouseState);
    }
    Object obj = getValue(key);
    if (obj != null) {
      return (Look) obj;
    } else {
      obj = new Look();
      setValue(key, obj);
      return (Look) obj;
    }
  }

  /**
   * The drop shadow is the shadow effect of the MOUSE_NULL look. A diffusion of 1 is a shadow
   * amount of SHADOW_DIFFUSION_MAX pixels, as the look editor's shadow slider gives, and the look's
   * shadow angle lies a quarter turn behind theta.
   */
  static final float SHADOW_DIFFUSION_MAX = 20f;

  public boolean isShadowActive() {
    final LookEffect effect = getLook(MOUSE_NULL).getEffect();
    return effect.isActive() && effect.isShadow();
  }

  /**
   * Turning the shadow on switches the default look's effect to a shadow. Turning it off
   * deactivates the effect only when it is a shadow, so other effect types keep running.
   */
  public void setShadowActive(final boolean b) {
    final LookEffect effect = getLook(MOUSE_NULL).getEffect();
    if (b) {
      effect.setEffectType("shadow");
      if ("".equals(effect.getShadowType())) {
        effect.setShadowType("drop");
      }
      effect.setActive(true);
    } else if (effect.isShadow()) {
      effect.setActive(false);
    }
  }

  public float getShadowAlpha() {
    return (float) getLook(MOUSE_NULL).getEffect().getShadowOpacity();
  }

  public void setShadowAlpha(final float f) {
    getLook(MOUSE_NULL).getEffect().setShadowOpacity(f);
  }

  public float getShadowDiffusion() {
    // Example: a shadow amount of 10 pixels reads as a diffusion of 0.5.
    return (float) getLook(MOUSE_NULL).getEffect().getShadowAmount() / SHADOW_DIFFUSION_MAX;
  }

  public void setShadowDiffusion(final float f) {
    getLook(MOUSE_NULL).getEffect().setShadowAmount(f * SHADOW_DIFFUSION_MAX);
  }

  public Color getShadowColor() {
    return getLook(MOUSE_NULL).getEffect().getShadowColor();
  }

  public void setShadowColor(final Color c) {
    getLook(MOUSE_NULL).getEffect().setShadowColor(c);
  }

  public float getShadowTheta() {
    // Example: a look angle of 0 reads as a theta of pi/2.
    return (float) (getLook(MOUSE_NULL).getEffect().getShadowAngle() + Math.PI / 2d);
  }

  public void setShadowTheta(final float f) {
    getLook(MOUSE_NULL).getEffect().setShadowAngle(f - Math.PI / 2d);
  }

  public float getShadowOffset() {
    return (float) getLook(MOUSE_NULL).getEffect().getShadowOffset();
  }

  public void setShadowOffset(final float f) {
    getLook(MOUSE_NULL).getEffect().setShadowOffset(f);
  }

  /**
   * Marking the member dirty drops the cached renderings, so the next paint draws the shadow anew.
   */
  public void invalidateShadow() {
    setDirty(true);
  }

  /**
   * Covers only some of the types createVisualMember can read; "button" and "bubble", for example,
   * return false here.
   */
  public static boolean supportsXMLType(String type) {
    type = type.toLowerCase();
    if (type.equals("shape") || type.equals("table") || type.equals("group") || type.equals("image") || type.equals("text") || type.equals("box") || type.equals("scroll")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only Fillable members have a fill. An unchanged paint, compared with ObjectUtils.equals (two
   * nulls count as equal), is not set again.
   */
  protected void translateFill(double dx, double dy) {
    if (this instanceof Fillable) {
      Fillable f = (Fillable) this;
      Paint newFill = MiscAWT.translate(f.getFill(), dx, dy);
      if (ObjectUtils.equals(newFill, f.getFill())) {
        return;
      }
      f.setFill(newFill);
    }
  }

  public abstract void translateMember(double dx, double dy);

  /**
   * Tested against the untransformed bounds, while getOutline tests the default look against the
   * transformed bounds.
   */
  public boolean isLookUsed(int mode) {
    Look look = getLook(mode);
    return look.isUsed(getUntransformedBounds());
  }

  /**
   * Starts at m itself and walks up the parents, skipping this member. Returns the nearest
   * VisualTable other than this one, or null.
   */
  public VisualTable getParentTable(final DocumentNode m)
  {
    if (m instanceof VisualTable && m != this)
    {
      return (VisualTable) m;
    }
    if (m == null)
    {
      return null;
    }

      return getParentTable(m.getParent());
  }

  /**
   * Same walk as getParentTable, for the nearest VisualGroup other than this member.
   */
  public VisualGroup getParentGroup(final DocumentNode m)
  {
    if (m instanceof VisualGroup && m != this)
    {
      return (VisualGroup) m;
    }
    if (m == null)
    {
      return null;
    }

      return getParentGroup(m.getParent());
  }

  @Override
  public void outputXML(final XMLStreamWriter writer, final ResourceManager rm) throws XMLStreamException {
    // softlinkIDs is a transient vector, so its IDs are written into the "softlinks" value before
    // the superclass writes the values. An empty list leaves the value as it is.
    final long[] slinks = new long[this.softlinkIDs.size()];
    if (slinks.length > 0) {
      for (int i = 0; i < this.softlinkIDs.size(); i++) {
        final Long l = (Long) this.softlinkIDs.get(i);
        slinks[i] = l.longValue();
      }
      setValue("softlinks", XMLUtils.toString(slinks));
    }

    super.outputXML(writer, rm);
  }

  @Override
  public void outputXML(final PrintStream out, String offset, final ResourceManager rm) {
    // Same step for the PrintStream writer.
    final long[] slinks = new long[this.softlinkIDs.size()];
    if (slinks.length > 0) {
      for (int i = 0; i < this.softlinkIDs.size(); i++) {
        final Long l = (Long) this.softlinkIDs.get(i);
        slinks[i] = l.longValue();
      }
      setValue("softlinks", XMLUtils.toString(slinks));
    }

    super.outputXML(out, offset, rm);
  }


  /**
   * Rectangular when both shear terms are below 0.0001. A 90-degree rotation has shear terms of
   * magnitude 1 and returns false; a 180-degree rotation returns true.
   */
  public boolean hasRectangularBounds()
  {
    AffineTransform t = getTransform();
    if (Math.abs(t.getShearX()) < 0.0001d && Math.abs(t.getShearY()) < 0.0001d)
    {
      return true;
    }
    return false;
  }

  /**
   * Matrix terms d[0] to d[3] must be within 0.0001 of the identity, and any translation is
   * allowed. For example, a scale of 2 returns false.
   */
  public boolean isTranslationTransform()
  {
    double[] d = new double[6];
    getTransform().getMatrix(d);
    if (Math.abs(d[0] - 1d) < 0.0001 &&
             Math.abs(d[1]) < 0.0001 &&
             Math.abs(d[2]) < 0.0001 &&
             Math.abs(d[3] - 1d) < 0.0001)
      return true;
    return false;
  }

  /**
   * Nearest VisualCanvas ancestor, or null when the member has no canvas above it.
   */
  public VisualCanvas getCanvas()
  {
    DocumentNode p = getParent();
    while (p != null && p instanceof VisualCanvas == false)
    {
      p = p.getParent();
    }
    if (p == null)
    {
      return null;
    }
      return (VisualCanvas) p;
  }

  /**
   * A Cursor is stored as its integer type; any other object is stored as given.
   */
  public void setCursor(final Object obj)
  {
    if (obj instanceof Cursor)
    {
      setValue(CURSOR_KEY, new Integer(((Cursor) obj).getType()));
    }
    else
    {
      setValue(CURSOR_KEY, obj);
    }
  }

  /**
   * No stored cursor gives the link's cursor at p, or else the default. A stored integer that
   * Cursor rejects also gives the default.
   */
  public Cursor getCursor(final Point2D p)
  {
    final Object c = getValue(CURSOR_KEY);
    if (c == null)
    {
      final Hyperlink link = getLink(p);
      if (link != null)
      {
        return link.getCursor();
      }
      return Cursor.getDefaultCursor();
    }
    else if (c instanceof Cursor)
    {
      return (Cursor) c;
    }
    else
    {
      try
      {
        return Cursor.getPredefinedCursor(((Integer) c).intValue());
      }
      catch (final IllegalArgumentException e)
      {
        return Cursor.getDefaultCursor();
      }
    }
  }

  /**
   * Gets the image filters associated with this object.
   *
   * @return the image filters, or null if this object has none.
   */
  public ImageFilter[] getImageFilter()
  {
    return getRealImageFilter();
  }

  public ImageFilter[] getRealImageFilter()
  {
    if (getValue(FILTER_KEY) != null)
    {
      // a single filter is stored as an array from now on
      if (getValue(FILTER_KEY) instanceof ImageFilter)
        setValue(FILTER_KEY, new ImageFilter[] { (ImageFilter) getValue(FILTER_KEY) }, true);

      return (ImageFilter[]) getValue(FILTER_KEY);
    }
    return null;
  }

  /**
   * An explicit flag wins. Without one, any used filter makes the filter active.
   */
  public boolean isFilterActive() {
    final Boolean b = (Boolean) getValue(VisualMember.FILTER_ACTIVE_KEY);
    if (b == null) {
      return hasNonTrivialFilter();
    } else {
      return b.booleanValue();
    }
  }

  /**
   * CanTransform members apply the rectangular transform as an affine one. Other members map their
   * look-expanded bounds through it and then undo the look, with effect elements left out both
   * ways.
   */
  public void transform(final RectangularTransform transform) {
    if (this instanceof CanTransform) {
      final CanTransform ct = (CanTransform) this;
      ct.transform(transform.createAffineTransform());
      return;
    }
    final GeneralPath path = new GeneralPath();
    getUntransformedOutline(true, path);

    Rectangle2D oldBounds = MiscAWT.getBounds(path, getTransform(), null);
    LookRenderingInfo info = new LookRenderingInfo(oldBounds);
    Look look = getLook(MOUSE_NULL);

    LookElement[] e = look.getElements();
    for (int a=0; a<e.length; a++) {
      if (e[a] instanceof LookEffect == false) {
        e[a].applyBounds(info);
      }
    }
    Rectangle2D bounds = info.getImageBounds();
    // The rectangle is transformed in place.
    transform.transform(bounds, bounds);

    info = new LookRenderingInfo(bounds);
    for (int a=e.length-1; a>=0; a--) {
      if (e[a] instanceof LookEffect == false) {
        e[a].applyInverseBounds(info);
      }
    }
    Rectangle2D newBounds = info.getImageBounds();
    setUntransformedBounds(newBounds);
  }

  public abstract void setUntransformedBounds(Rectangle2D bounds);

  /**
   * Null entries are skipped, and any filter whose isUsed is true makes the result true.
   */
  private boolean hasNonTrivialFilter()
  {
    final ImageFilter f[] = getImageFilter();
    if (f == null)
    {
      return false;
    }

    for (int a = 0; a < f.length; a++) {
      if (f[a] != null && f[a].isUsed()) {
        return true;
      }
    }

    return false;
  }

  public boolean setFilterActive(final boolean b)
  {
    return setValue(VisualMember.FILTER_ACTIVE_KEY, Boolean.valueOf(b));
  }

  /**
   * Document-wide filter stored under ImageFilter.IMAGEFILTER_GLOBAL_KEY, wrapped in a one-element
   * array; it needs the member to belong to a document.
   */
  public ImageFilter[] getRootImageFilter() {
    final ImageFilter filter = (ImageFilter) getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
    if (filter != null) {
      return new ImageFilter[] { filter };
    } else {
      return null;
    }
  }

  /**
   * Deep copy: each filter is cloned, so editing the copy leaves the member's filters unchanged.
   */
  public ImageFilter[] copyImageFilter() {
    final ImageFilter[] org = getRealImageFilter();
    if (org == null) {
      return null;
    } else {
      final ImageFilter[] n = new ImageFilter[org.length];
      for (int i = 0; i < n.length; i++) {
        n[i] = (ImageFilter) org[i].clone();
      }
      return n;
    }
  }

  /**
   * An empty array is stored as null. The member is marked dirty when the filters are removed or
   * when isUsed finds one that counts; an array of only unused MultiFilters does not mark it.
   */
  public void setImageFilter(ImageFilter[] f)
  {
    if (f != null && f.length == 0) f = null;
    setValue(FILTER_KEY, f, true);

    if (f == null || isUsed(f)) {
      setDirty(true);
    }
  }

  /**
   * Any filter that is not a MultiFilter counts as used; a MultiFilter counts only when its own
   * isUsed says so.
   */
  private boolean isUsed(ImageFilter[] f) {
    for (int i = 0; i < f.length; i++) {
      if (f[i] instanceof MultiFilter == false) {
        return true;
      }
      if (((MultiFilter) f[i]).isUsed()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every call, even with false, drops the three cached look renderings and sets needsToCache.
   * Only true also clears the filter cache table and passes the dirty mark up to the parent member
   * and the canvas.
   */
  @Override
  public void setDirty(final boolean b)
  {
    super.setDirty(b);
    this.needsToCache = true;
    cacheRendering(null, "look.rendering." + MOUSE_PRESSED);
    cacheRendering(null, "look.rendering." + MOUSE_NULL);
    cacheRendering(null, "look.rendering." + MOUSE_ROLLOVER);

    if (b)
    {
      final Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
      if (cachedTable != null) {
        cachedTable.clear();
      }

      if (getParent() instanceof VisualMember)
      {
        final VisualMember m = (VisualMember) getParent();
        m.setDirty(true);
      }
      if (getCanvas() != null)
      {
        getCanvas().setDirty(b);
      }
    }
  }
  /**
   * State of the last image returned by _getFilterCachedImage. Flip mode and rotation are compared
   * on the next call to reuse the image without a table lookup.
   */
  transient int cachedImageMode = -1;
  transient int cachedFlipMode = -1;
  transient float cachedRotation = 0;
  /**
   * Transient key of the table that maps CachedImageKey to a filtered BufferedImage, or to what
   * MiscAWT.cache returned for it, which is read back when it is a File.
   */
  String CACHE_FILTER_KEY = "cache.filter.table";

  /**
   * Bit flags, so FLIP_BOTH is 3, with both bits set.
   */
  private static final int NO_FLIPS = 0;
  private static final int FLIP_HORIZONTAL = 1;
  private static final int FLIP_VERTICAL = 2;
  private static final int FLIP_BOTH = FLIP_HORIZONTAL|FLIP_VERTICAL;

  /**
   * Both methods are synchronized on this member, and the body also holds the shared cachingLock.
   */
  private synchronized BufferedImage getFilterCachedImage(float tick, AffineTransform g, int mode)
  {
    return _getFilterCachedImage(tick, g, mode);
  }

  private synchronized BufferedImage _getFilterCachedImage(float tick, AffineTransform g, int mode)
  {
    synchronized (cachingLock) {
      Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
      if (cachedTable == null) {
        cachedTable = new Hashtable();
      }
      // g is the transform to render with; it is copied, so the caller's object is not changed.
      final AffineTransform at = new AffineTransform(g);

      final Shape s = this.getUntransformedOutline(true);
      final Rectangle2D rect = MiscAWT.getBounds(s, at, null).getBounds();
      final Rectangle r2 = rect.getBounds();

      int w = r2.width;
      int h = r2.height;
      double scale = 1.0;
      // scale is the ratio of the fitted width to the old width, and everything is drawn scaled by
      // it. For example, a width of 4000 fitted to 2000 gives 0.5.
      if (w > MAX_FILTERED_IMAGE_DIMENSION || h > MAX_FILTERED_IMAGE_DIMENSION)
      {
        // scale down to fit within the maximum dimension
        final Dimension scaled = MiscAWT.scaleInto(new Dimension(w, h), new Dimension(MAX_FILTERED_IMAGE_DIMENSION, MAX_FILTERED_IMAGE_DIMENSION));
        scale = scaled.width / (double) w;
        w = scaled.width;
        h = scaled.height;
      }

      final float rotation = (float) Math.toDegrees(AffineTransformUtils.getRotationAngle(at));
      final int flipMode;

      // Flip mode comes from scale terms more negative than -0.001. For example, scaleX -1 with
      // scaleY 1 gives FLIP_HORIZONTAL.
      if (at.getScaleX() < -0.001d)
      {
        if (at.getScaleY() < -0.001d)
          flipMode = FLIP_BOTH;
        else
          flipMode = FLIP_HORIZONTAL;
      }
      else if (at.getScaleY() < -0.001d)
        flipMode = FLIP_VERTICAL;
      else
        flipMode = NO_FLIPS;

      // Outlines with zero width or height return null.
      if (w > 0 && h > 0) {

        // A dirty member empties the table and renders anew. Otherwise the last image is reused
        // when flip, size and rotation all match.
        if (isDirty()) {
          cachedTable.clear();
        } else if (cachedImage != null &&
                   cachedFlipMode == flipMode &&
                   cachedImage.getWidth() == w &&
                   cachedImage.getHeight() == h &&
                   cachedRotation == rotation) {
          return cachedImage;
        }

        // look for an exact match in the cache
        for(Enumeration kenum = cachedTable.keys();kenum.hasMoreElements();) {
          // First choice: an entry with the same mode, size, rotation and flip, loaded back from
          // its file when it was moved out of memory.
          CachedImageKey key = (CachedImageKey) kenum.nextElement();
          if (key.mode == mode && key.w == w && key.h == h && key.r == rotation && key.flipMode == flipMode) {
            if (cachedImage != null) {
              if (cachedImage.getWidth() != w || cachedImage.getHeight() != h) {
                cachedImage = null;
              }
            }
            try {
              Object cachedObject = cachedTable.get(key);
              if (cachedObject instanceof File && ((File) cachedObject).exists()) {
                cachedImage = MiscAWT.uncache(cachedImage, (File) cachedObject, null);
              } else if (cachedObject instanceof BufferedImage) {
                cachedImage = (BufferedImage) cachedObject;
              }
              if (cachedImage != null) {
                cachedFlipMode = flipMode;
                cachedRotation = rotation;
                return cachedImage;
              }
            } catch (final Exception e) {
              System.err.println("Error uncaching filtered image although found a match.");
              e.printStackTrace();
            }
          }
        }

        // otherwise scale down a larger (or nearly equal) cached image
        for(Enumeration kenum = cachedTable.keys();kenum.hasMoreElements();) {
          // Second choice: any entry with the same rotation and flip that is at least as large on
          // both sides, or within 2 pixels on each, is scaled into a new image and added to the
          // table. For example, a cached 300 by 200 serves a request for 150 by 100.
          CachedImageKey key = (CachedImageKey) kenum.nextElement();
          if ((key.r == rotation && key.flipMode == flipMode) && ((key.w >= w && key.h >= h) || (Math.abs(key.w - w) <= 2 && Math.abs(key.h - h) <= 2))) {
            BufferedImage largerImage = null;
            if (cachedImage != null && cachedImage.getWidth() == key.w && cachedImage.getHeight() == key.h) {
              largerImage = cachedImage;
            } else {
              try {
                Object cachedObject = cachedTable.get(key);
                if (cachedObject instanceof File) {
                  largerImage = MiscAWT.uncache(largerImage, (File) cachedObject, null);
                } else {
                  largerImage = (BufferedImage) cachedObject;
                }
              } catch (Exception e) {
                System.err.println("Error uncaching larger filtered image.");
                break;
              }
            }

            cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g2 = cachedImage.createGraphics();
            g2.drawImage(largerImage, 0, 0, w, h, 0, 0, largerImage.getWidth(), largerImage.getHeight(), null);
            g2.dispose();

            CachedImageKey cik = new CachedImageKey(getID(), w,h,rotation, flipMode, mode);
            try
            {
              cachedTable.put(cik, cachedImage);
              setTransientValue(CACHE_FILTER_KEY, cachedTable, true);

            }
            catch (Exception e) {
              System.err.println("Error caching filtered image: " + cik.toString());
            }

            cachedImageMode = mode;
            cachedFlipMode = flipMode;
            return cachedImage;
          }
        }

        // otherwise render and filter a new image
        try {
          // Last choice: paint the member and its children into a cleared image of w by h, scaled
          // and moved so the transformed outline's top left sits at 0,0, then filter it and store
          // it.
          if (cachedImage == null) {
            cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
          } else {
            if (cachedImage.getWidth() != w || cachedImage.getHeight() != h) {
              ImageUtilities.checkinImage(cachedImage);
              cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
            }
          }
          BufferedImage cachedImagePtr = cachedImage;
          Graphics2D g2 = cachedImagePtr.createGraphics();
          // Cleared to full transparency before painting, because cachedImage may be reused here
          // at the same size.
          g2.setComposite(AlphaComposite.Clear);
          g2.fillRect(0,0, cachedImage.getWidth(), cachedImage.getHeight());
          g2.setComposite(AlphaComposite.SrcOver);
          g2.scale(scale, scale);
          g2.translate(-r2.getX(), -r2.getY());
          g2.transform(at);
          g2.setRenderingHints(qualityHints);
          paintMember(tick,g2);
          paintMemberChildren(tick,g2, false);
          g2.dispose();

          cachedImagePtr = filterMember(cachedImagePtr);
          cachedImage = cachedImagePtr;
          CachedImageKey cik = new CachedImageKey(getID(), w,h,rotation,flipMode,mode);
          cachedTable.put(cik, cachedImagePtr);
          setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
        } catch (Exception e) {
          System.err.println("Error caching filtered image: " + getID());
          return null;
        }
        // setDirty(false) keeps the next call from emptying the table, though it still drops the
        // look renderings.
        setDirty(false);

        cachedImageMode = mode;
        cachedFlipMode = flipMode;
        cachedRotation = rotation;
        return cachedImage;

      }
    }
    return null;
  }

  /**
   * Static counter that gives each CachedImageKey a running key_id; cache() and writeObjectData
   * use it to build file IDs.
   */
  private static int cik_prv_id = 0;
  /**
   * Lookup key for the filter cache. It does not override equals or hashCode, so Hashtable lookups
   * match only the same object, and _getFilterCachedImage finds entries by scanning the keys and
   * comparing fields.
   */
  class CachedImageKey implements Serializable {
    public static final long serialVersionUID = 5226617323146431629l;

    int key_id = cik_prv_id++;
    long id;
    int w;
    int h;
    int mode;
    float r;
    int flipMode;

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
      // Prints the current stack trace to standard error before the default serialization.
      Thread.dumpStack();
      out.defaultWriteObject();
    }

    CachedImageKey(long id, int w, int h, float r, int flipMode, int mode) {
      this.id = id;
      this.w = w;
      this.flipMode = flipMode;
      this.h = h;
      this.r = r;
      this.mode = mode;
    }

    /**
     * The string leaves out rotation and flip mode.
     */
    public String toString() {
      return this.id + "." + this.w + "." + this.h + "." + this.mode;
    }
  }

   /**
    * Runs each filter on bi in array order and returns bi; with no filters, bi is returned
    * untouched. A clone of the array is kept in lastFilters.
    */
   public BufferedImage filterMember(BufferedImage bi)
   {
   ImageFilter[] filters = getImageFilter();
   if (filters == null)
   {
     return bi;
   }
   for (int i = 0; i < filters.length; i++)
   {
     filters[i].filter(bi);
   }

     this.lastFilters = filters.clone();
     return bi;
   }

   private ImageFilter[] lastFilters = null;


   // MOUSE MODE CONSTANTS
public static final int MOUSE_NULL = 0;
/**
 * These values also form the suffix of the cached look rendering keys, so MOUSE_ROLLOVER uses
 * "look.rendering.1".
 */
public static final int MOUSE_ROLLOVER = 1;
public static final int MOUSE_PRESSED = 2;

/**
 * True when the rollover or pressed look differs from the default look.
 */
public boolean hasModes() {
  return this.hasMode(MOUSE_ROLLOVER) || this.hasMode(MOUSE_PRESSED);
}

/**
 * MOUSE_NULL always counts. Another state counts only when its look is not equivalent to the
 * default; getLook creates missing looks as a side effect.
 */
public boolean hasMode(int m) {
  if (m == MOUSE_NULL) return true;
  Look defaultLook = this.getLook(MOUSE_NULL);
  Look alteredLook = this.getLook(m);
  boolean equals = defaultLook.isEquivalentTo(alteredLook);
  return !equals;
}

  /**
   * Removes values equal to their defaults so they are not saved: identity transform, visible,
   * alpha exactly 1 and unlocked. getTransform, isVisible and getAlpha read missing values as
   * those same defaults.
   */
  public void trimProperties() {
    super.trimProperties();
    if (getTransform().isIdentity()) {
      setValue(TRANSFORM_KEY, null, true);
    }
    if (isVisible()) {
      setValue(VISIBLE_KEY, null, true);
    }
    if (getAlpha() == 1.0f) {
      setValue(ALPHA_KEY, null, true);
    }
    if (!isLocked()) {
      setValue("locked", null, true);
    }
  }

  public AffineTransform getInverseTransform() {
    final AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
    if (t == null) {
      return new AffineTransform();
    }
    try {
      return t.createInverse();
    } catch (final NoninvertibleTransformException e) {
      System.err.println("The following error is odd, but not impossible, since we check transform when they're stored to make sure they're invertible.  But transforms are mutable, so it's possible someone transformed an AffineTransform since it put in this object.");
      throw new RuntimeException("The current transform was non-invertible: " + t);
    }
  }

  /**
   * Guards TRANSFORM_KEY: a determinant of exactly zero throws, for example a scale of 0 on either
   * axis, so a stored transform can be inverted later.
   */
  public boolean setValue(final String key, final Object obj, final boolean ignoreLocked) {
    if (key.equals(TRANSFORM_KEY)) {
      final AffineTransform t = (AffineTransform) obj;
      if (t != null && t.getDeterminant() == 0) {
        throw new RuntimeException("This transform has a determinant of zero; this makes it noninvertible: " + t);
      }
    }
    return super.setValue(key, obj, ignoreLocked);
  }

  /**
   * Prints this member's index in its parent, followed by the parent indices of its softlinked
   * members. Needs a parent, and links that resolve to members.
   */
  public void println() {
    String s = "{";
    for (int a = 0; a < softlinkIDs.size(); a++) {
      final VisualMember m = getSoftlinkMember(a);
      s = s + m.getParent().getIndex(m) + " ";
    }
    s = s + "}";
    System.out.println(getParent().getIndex(this) + ": " + s);
  }

  /**
   * Walks up through member ancestors only and stops at the first ancestor that is not a member.
   */
  public boolean isInsideButton() {
    DocumentNode n = getParent();
    while (n instanceof VisualMember) {
      if (n instanceof VisualGroup && ((VisualGroup) n).isButton()) {
        return true;
      }
      n = n.getParent();
    }
    return false;
  }

  /**
   * Stores the IDs of linked members rather than references, and getSoftlinkMember resolves them
   * through the document. The field is transient, so the IDs are saved through writeObjectData or
   * the "softlinks" value.
   */
  transient Vector softlinkIDs = new Vector();
  public static final String OBJECT_ANIMATION_ACTIVE_KEY = "VisualTextBox.ObjectAnimationActive";
  public static final String OBJECT_ANIMATION_KEY = "VisualTextBox.ObjectAnimation";
  public static final String OBJECT_ANIMATION_OPTION_KEY = "VisualTextBox.ObjectAnimationOption";
  private static final int MAX_FILTERED_IMAGE_DIMENSION = 2000;

  /**
   * An index past the end gives null; otherwise the ID is looked up in the document.
   */
  private VisualMember getSoftlinkMember(final int index) {
    if (index >= softlinkIDs.size()) {
      return null;
    }
    final Long l = (Long) softlinkIDs.get(index);
    return (VisualMember) getDocument().getObjectID(l.longValue());
  }

  private boolean softlinkContains(final long id) {
    for (int i = 0; i < softlinkIDs.size(); i++) {
      final long l = ((Long) softlinkIDs.get(i)).longValue();
      if (l == id) {
        return true;
      }
    }
    return false;
  }

  /**
   * Links this member to <code>m</code>; every linked member then
   * refers to this member and to all of this member's other links.
   */
  public void addSoftlink(final VisualMember m) {
    // Linking to itself, to null, or to a member already linked does nothing.
    if (m == this) {
      return;
    }
    if (m == null) {
      return;
    }
    final long mid = m.getID();
    if (softlinkContains(mid)) {
      return;
    }
    // m first leaves any group of links it belonged to.
    m.unSoftlinkAll();
    softlinkIDs.add(new Long(mid));
    // Then every linked member's list is rebuilt: this member's ID first, then all of this
    // member's links except its own. Example: with 1 linked to 2, adding 3 gives 2 the list {1,3}
    // and 3 the list {1,2}.
    for (int i = 0; i < softlinkIDs.size(); i++) {
      final VisualMember m2 = getSoftlinkMember(i);
      m2.softlinkIDs.clear();
      m2.softlinkIDs.add(new Long(getID()));
      for (int a = 0; a < softlinkIDs.size(); a++) {
        final long lid = ((Long) softlinkIDs.get(a)).longValue();
        if (lid != m2.getID()) {
          m2.softlinkIDs.add(new Long(lid));
        }
      }
    }
  }

  private void printSoftLinks() {
    System.err.println("ID: " + getID());
    String l = "[";
    for (int i = 0; i < softlinkIDs.size(); i++) {
      l = l + softlinkIDs.get(i) + ",";
    }
    l = l + "]";
    System.err.println("\t" + l);
  }

  /**
   * Removes m from this list and then this member from m's list. The recursive call stops at the
   * softlinkContains check once the link is gone on both sides.
   */
  public void removeSoftlink(final VisualMember m) {
    if (m == this) {
      return;
    }
    if (m == null) {
      return;
    }
    final long mid = m.getID();
    if (!softlinkContains(mid)) {
      return;
    }
    for (int i = 0; i < softlinkIDs.size(); i++) {
      final Long l = (Long) softlinkIDs.get(i);
      if (l.longValue() == mid) {
        softlinkIDs.remove(i);
        break;
      }
    }
    m.removeSoftlink(this);
  }

  /**
   * Removes links one at a time from the front. IDs that no longer resolve to a member are dropped
   * without a call on the other side.
   */
  public void unSoftlinkAll() {
    while (softlinkIDs.size() > 0) {
      final VisualMember m = getSoftlinkMember(0);
      if (m != null) {
        final long mid = m.getID();
        for (int i = 0; i < softlinkIDs.size(); i++) {
          final Long l = (Long) softlinkIDs.get(i);
          if (l.longValue() == mid) {
            softlinkIDs.remove(i);
            break;
          }
        }
        m.removeSoftlink(this);
      } else {
        softlinkIDs.remove(0);
      }
    }
  }

  /**
   * A member is never reported as softlinked to itself.
   */
  public boolean isSoftlinkedTo(final VisualMember m) {
    if (m == null) {
      return false;
    }
    if (m == this) {
      return false;
    }
    final long mid = m.getID();
    for (int i = 0; i < softlinkIDs.size(); i++) {
      final Long l = (Long) softlinkIDs.get(i);
      if (l.longValue() == mid) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the given members together with all members softlinked to them
   * in the same document.
   */
  public static VisualMember[] getLinkedObjects(final VisualMember[] obj) {
    // A HashSet keeps each member once. Linked members from another document are left out.
    final HashSet v = new HashSet();
    for (int a = 0; a < obj.length; a++) {
      obj[a].getID();
      if (!v.contains(obj[a])) {
        v.add(obj[a]);
      }
      if (obj[a] instanceof VisualMember) {
        final Object[] m = obj[a].getSoftLinks();
        for (int b = 0; b < m.length; b++) {
          if (m[b] instanceof VisualMember) {
            final VisualMember vm = (VisualMember) m[b];
            vm.getID();
            if (!v.contains(vm) && vm.getDocument() == obj[a].getDocument()) {
              v.add(vm);
            }
          }
        }
      }
    }
    return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
  }

  /**
   * An entry is null where its ID does not resolve to a member.
   */
  public VisualMember[] getSoftLinks() {
    final VisualMember[] links = new VisualMember[softlinkIDs.size()];
    for (int i = 0; i < links.length; i++) {
      links[i] = getSoftlinkMember(i);
    }
    return links;
  }

  /**
   * Before Java serialization, in-memory filter images are moved out with MiscAWT.cache under the
   * same ID scheme as cache(). The softlink IDs are written as a long array ahead of the
   * superclass data.
   */
  protected void writeObjectData(final ObjectOutputStream out) throws IOException {
    final Hashtable cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
    if (cachedTable != null) {
      for (Enumeration e = cachedTable.keys(); e.hasMoreElements();) {
        final CachedImageKey key = (CachedImageKey) e.nextElement();
        final Object value = cachedTable.get(key);
        if (value instanceof BufferedImage) {
          final BufferedImage bi = (BufferedImage) value;
          try {
            final long id = Long.decode(getUniqueID() + "000" + key.key_id);
            cachedTable.put(key, MiscAWT.cache(id, bi));
          } catch (final Exception ex) {
          }
        }
      }
      setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
    }
    final long[] sl = new long[softlinkIDs.size()];
    for (int i = 0; i < softlinkIDs.size(); i++) {
      sl[i] = ((Long) softlinkIDs.get(i)).longValue();
    }
    out.writeObject(sl);
    super.writeObjectData(out);
  }

  /**
   * Reads the softlink array first, matching the order writeObjectData wrote it. A transient
   * field's initializer does not run on deserialization, so a null vector is created here.
   */
  protected void readObjectData(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (softlinkIDs == null) {
      softlinkIDs = new Vector();
    }
    softlinkIDs.clear();
    final long[] sl = (long[]) in.readObject();
    if (sl != null) {
      for (int i = 0; i < sl.length; i++) {
        softlinkIDs.add(new Long(sl[i]));
      }
    }
    super.readObjectData(in);
  }

  /**
   * Copies the placement, looks, link and clipping of <code>originalMember</code>
   * onto <code>newMember</code>.
   */
  public static void assignInterestingAttributes(final VisualMember originalMember, final VisualMember newMember,
          final boolean proportionalScaling) {
    // The new member is unlocked for the copy and ends with the original's lock state.
    final boolean m1Locked = originalMember.isLocked();
    newMember.setLocked(false);
    final boolean hasEndpointsDefined = originalMember.getLook(MOUSE_NULL).getTransform().hasCorners();
    new LookRenderingInfo(originalMember.getBoundsWithoutEffects());
    // Only a VisualImage takes over the original's looks.
    final boolean newMemberAllowsLook = newMember instanceof VisualImage;
    // Members that cannot take an affine transform are placed by their bounds alone.
    if (!(newMember instanceof CanTransform)) {
      if (hasEndpointsDefined) {
        // use the average size of the look's corners, centered on them
        final Point2D p1 = originalMember.getLook(MOUSE_NULL).getTransform().getTopLeft();
        final Point2D p2 = originalMember.getLook(MOUSE_NULL).getTransform().getTopRight();
        final Point2D p3 = originalMember.getLook(MOUSE_NULL).getTransform().getBottomLeft();
        final Point2D p4 = originalMember.getLook(MOUSE_NULL).getTransform().getBottomRight();
        final Point2D center = new Point2D.Double((p1.getX() + p2.getX() + p3.getX() + p4.getX()) / 4.0,
                (p1.getY() + p2.getY() + p3.getY() + p4.getY()) / 4.0);
        // Example: corners at 0,0, 100,0, 0,50 and 100,50 give a width of 100, a height of 50 and
        // a center of 50,25, so the bounds become 0,0 at 100 by 50.
        final double width1 = p1.distance(p2);
        final double width2 = p3.distance(p4);
        final double width = (width1 + width2) / 2.0;
        final double height1 = p1.distance(p3);
        final double height2 = p2.distance(p4);
        final double height = (height1 + height2) / 2.0;
        newMember.setBounds(new Rectangle2D.Double(center.getX() - width / 2.0, center.getY() - height / 2.0,
                width, height));
      } else {
        newMember.setBounds(originalMember.getBoundsWithoutEffects());
      }
    } else {
      // Without corners on the original, an image copies all three looks before it is transformed.
      if (!hasEndpointsDefined && newMemberAllowsLook) {
        newMember.getLook(MOUSE_NULL).assign(originalMember.getLook(MOUSE_NULL));
        newMember.getLook(MOUSE_ROLLOVER).assign(originalMember.getLook(MOUSE_ROLLOVER));
        newMember.getLook(MOUSE_PRESSED).assign(originalMember.getLook(MOUSE_PRESSED));
      }
      final AffineTransform ot = getAppliedTransform(originalMember);
      final AffineTransform ot2 = getAppliedTransform(newMember);
      // Proportional: the new member keeps its aspect ratio, is scaled by the smaller ratio and is
      // centered in the original's bounds. For example, an original of 200 by 100 and a new member
      // of 50 by 50 give a scale of 2 and a centered 100 by 100 box.
      if (proportionalScaling) {
        final Rectangle2D originalBounds = originalMember.getUntransformedBounds();
        final Rectangle2D newMemberBounds = newMember.getUntransformedBounds();
        final double centerX = originalBounds.getCenterX();
        final double centerY = originalBounds.getCenterY();
        final double scaleX = originalBounds.getWidth() / newMemberBounds.getWidth();
        final double scaleY = originalBounds.getHeight() / newMemberBounds.getHeight();
        final double scale = Math.min(scaleX, scaleY);
        final double sw = newMemberBounds.getWidth() * scale;
        final double sh = newMemberBounds.getHeight() * scale;
        originalBounds.setRect(centerX - sw / 2.0, centerY - sh / 2.0, sw, sh);
        // Top left, bottom left and bottom right of each rectangle are taken to canvas space
        // through each member's applied transform. AffineTransformUtils.createTransform builds the
        // transform from these three point pairs, and it is applied to the new member.
        final Point2D p1 = ot.transform(new Point2D.Double(originalBounds.getMinX(), originalBounds.getMinY()), null);
        final Point2D p2 = ot.transform(new Point2D.Double(originalBounds.getMinX(), originalBounds.getMaxY()), null);
        final Point2D p3 = ot.transform(new Point2D.Double(originalBounds.getMaxX(), originalBounds.getMaxY()), null);
        final Point2D d1 = ot2.transform(new Point2D.Double(newMemberBounds.getMinX(), newMemberBounds.getMinY()), null);
        final Point2D d2 = ot2.transform(new Point2D.Double(newMemberBounds.getMinX(), newMemberBounds.getMaxY()), null);
        final Point2D d3 = ot2.transform(new Point2D.Double(newMemberBounds.getMaxX(), newMemberBounds.getMaxY()), null);
        final AffineTransform nt = AffineTransformUtils.createTransform(d1, d2, d3, p1, p2, p3);
        ((CanTransform) newMember).transform(nt);
      } else {
        final Rectangle2D b = originalMember.getUntransformedBounds();
        final Rectangle2D r = newMember.getUntransformedBounds();
        final Point2D p1 = ot.transform(new Point2D.Double(b.getMinX(), b.getMinY()), null);
        final Point2D p2 = ot.transform(new Point2D.Double(b.getMinX(), b.getMaxY()), null);
        final Point2D p3 = ot.transform(new Point2D.Double(b.getMaxX(), b.getMaxY()), null);
        final Point2D d1 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMinY()), null);
        final Point2D d2 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMaxY()), null);
        final Point2D d3 = ot2.transform(new Point2D.Double(r.getMaxX(), r.getMaxY()), null);
        final AffineTransform nt = AffineTransformUtils.createTransform(d1, d2, d3, p1, p2, p3);
        ((CanTransform) newMember).transform(nt);
        // With a corner-warped original, an image copies the looks; any other member is fitted to
        // the bounds of the look corners.
        if (hasEndpointsDefined) {
          if (newMemberAllowsLook) {
            newMember.getLook(MOUSE_NULL).assign(originalMember.getLook(MOUSE_NULL));
            newMember.getLook(MOUSE_ROLLOVER).assign(originalMember.getLook(MOUSE_ROLLOVER));
            newMember.getLook(MOUSE_PRESSED).assign(originalMember.getLook(MOUSE_PRESSED));
          } else {
            final Rectangle2D correctBounds = originalMember.getLook(MOUSE_NULL).getTransform().getCornerBounds();
            newMember.setBounds(correctBounds);
          }
        }
      }
    }
    newMember.setLink(originalMember.getLink());
    // Scroll panes keep their own clipping. For other members, the original's clipping is rescaled
    // from the original's untransformed bounds to the new member's and set through the
    // one-argument setClipping.
    if (!(newMember instanceof VisualScrollPane)) {
      final Shape origClipping = originalMember.getClipping();
      if (origClipping == null) {
        newMember.setClipping(null);
      } else {
        final Rectangle2D untransformedOrigBounds = originalMember.getUntransformedBounds();
        final Rectangle2D untransformedNewBounds = newMember.getUntransformedBounds();
        final RectangularTransform transform = new RectangularTransform(untransformedOrigBounds,
                untransformedNewBounds);
        newMember.setClipping(transform.createAffineTransform().createTransformedShape(origClipping));
      }
    }
    newMember.setLocked(m1Locked);
  }

  /**
   * Returns the transform that is applied to the member's outline.
   */
  private static AffineTransform getAppliedTransform(final VisualMember member) {
    // VisualShape and most transformable groups report their own applied transform. A clip-art
    // group that is not a button, and every other member, use getTransform.
    if (member instanceof VisualShape) {
      return ((VisualShape) member).getAppliedTransform();
    } else if (member instanceof VisualTransformableGroup) {
      final VisualTransformableGroup g = (VisualTransformableGroup) member;
      if (!g.isButton() && g.isClipArt()) {
        return member.getTransform();
      } else {
        return g.getAppliedTransform();
      }
    } else {
      return member.getTransform();
    }
  }

  /**
   * Depth-first, returning the node itself when it is an instance. Clip-art groups are not
   * searched unless searchClipArt is true, though a clip-art group that is itself an instance is
   * still returned.
   */
  public static DocumentNode findInstance(final DocumentNode node, final Class containedClass, final boolean searchClipArt) {
    if (containedClass != null && node != null) {
      if (containedClass.isInstance(node)) {
        return node;
      }
      if (node instanceof VisualGroup && !searchClipArt && ((VisualGroup) node).isClipArt()) {
        return null;
      }
      return findInstance(node.getChildArray(), containedClass, searchClipArt);
    }
    return null;
  }

  /**
   * Returns the first match over the array in order, or null.
   */
  public static DocumentNode findInstance(final DocumentNode[] nodes, final Class containedClass,
          final boolean searchUnungroupableGroups) {
    if (nodes != null && containedClass != null) {
      for (int i = 0; i < nodes.length; i++) {
        final DocumentNode found = findInstance(nodes[i], containedClass, searchUnungroupableGroups);
        if (found != null) {
          return found;
        }
      }
      return null;
    }
    return null;
  }

  /**
   * getObjectAnimation builds a new ManagedObjectAnimation on each call from the stored name and
   * option.
   */
  public boolean hasObjectAnimation() {
    return getObjectAnimation() != null;
  }

  public boolean isObjectAnimationActive() {
    // Being active needs both the flag and a stored animation name.
    return Boolean.TRUE.equals(getValue(OBJECT_ANIMATION_ACTIVE_KEY)) && hasObjectAnimation();
  }

  public ManagedObjectAnimation getObjectAnimation() {
    final String animation = (String) getValue(OBJECT_ANIMATION_KEY);
    final String option = (String) getValue(OBJECT_ANIMATION_OPTION_KEY);
    if (animation != null) {
      return new ManagedObjectAnimation(this, animation, option);
    }
    return null;
  }

  public void setObjectAnimationActive(final boolean active) {
    setValue(OBJECT_ANIMATION_ACTIVE_KEY, Boolean.valueOf(active));
  }

  /**
   * null clears the name and option and sets the flag to false; any other animation sets it to
   * true.
   */
  public void setObjectAnimation(final ManagedObjectAnimation e) {
    setValue(OBJECT_ANIMATION_KEY, e == null ? null : e.getName());
    setValue(OBJECT_ANIMATION_OPTION_KEY, e == null ? null : e.getOption());
    setValue(OBJECT_ANIMATION_ACTIVE_KEY, e == null ? Boolean.FALSE : Boolean.TRUE);
  }

  /**
   * Creates and stores an empty sequence on first use. Throws for types that do not support object
   * animation, which is the base default.
   */
  public ObjectAnimationSequence getObjectAnimationSequence() {
    if (!isObjectAnimationSupported()) {
      throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
    }
    ObjectAnimationSequence s = (ObjectAnimationSequence) getValue(OBJECT_ANIMATION_SEQUENCE);
    if (s == null) {
      s = new ObjectAnimationSequence();
      setValue(OBJECT_ANIMATION_SEQUENCE, s);
    }
    return s;
  }

  public boolean isObjectAnimationSupported() {
    return false;
  }

  /**
   * Replaces any stored sequence; a null sequence is refused.
   */
  public void attachObjectAnimationSequence(final ObjectAnimationSequence in_seq) {
    if (!isObjectAnimationSupported()) {
      throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
    }
    if (null == in_seq) {
      throw new IllegalArgumentException("Can't attach an ObjectAnimationSequence with a null argument reference");
    }
    setValue(OBJECT_ANIMATION_SEQUENCE, in_seq);
  }

  public void detachObjectAnimationSequence() {
    if (!isObjectAnimationSupported()) {
      throw new UnsupportedOperationException("This type of VisualMember does not support Object Animation");
    }
    setValue(OBJECT_ANIMATION_SEQUENCE, null);
  }
}
