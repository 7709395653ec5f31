package com.t4l.mac;

import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Vector;

import javax.swing.JPanel;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

/**
 * A <code>Graphics2D</code> that paints nothing but records the
 * bounds of the areas that would be painted, grouped into layers.
 * Text drawing starts a new layer.
 */
public class MacPeekGraphics2D extends AbstractGraphics2D {

	/**
	 * The last element is the current layer: either the placeholder, meaning nothing painted yet,
	 * or a Rectangle holding the union of painted bounds in device space. There is always at least
	 * one element.
	 */
	Vector layers = new Vector();
	Vector images = new Vector();
	boolean disposed = false;
	
	/**
	 * Marks an empty layer; it is compared by identity.
	 */
	private static Object placeholder = new Object();
	
	/**
	 * True intersects the exact shape with the clip through Area; false intersects only the
	 * bounding boxes.
	 */
	boolean useProperAreas = true;
	
	private static Object mediaTrackerLock = new Object();
	private static MediaTracker mediaTracker;

	/**
	 * Font calculations require <code>Graphics</code>.
	 * Instead of requesting a <code>Graphics</code> 
	 * from the windowing system, we'll just generate
	 * and store one for future reference and use.
	 */
	private static Graphics2D fmg;
	static {
		BufferedImage bi = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
		fmg = bi.createGraphics();
	}
	
	
	static Class colorClass;
	
	/**
	 * Constructs a MacPeekGraphics2D context with an empty first layer.
	 */
	protected MacPeekGraphics2D() {
		super(false);
		gc = new GraphicContext();
		
		layers.add(placeholder);
		setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
	}


	/**
	 * The copy shares the layers Vector, so painting through a created context records into the
	 * same layers. Disposing the copy does not dispose this one.
	 */
	private MacPeekGraphics2D(MacPeekGraphics2D m) {
		super(m);
		layers = m.layers;
		disposed = m.disposed;
		setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
	}

	
	private void addShape(Shape shape, float offset) {
		synchronized (layers) {
			AffineTransform transform = getTransform();
			// Shapes are converted to device space so that every layer rectangle uses one
			// coordinate system.
			shape = transform.createTransformedShape(shape);
			
			Rectangle area;
			
			if (useProperAreas) {
				
				Area clipped = new Area(shape);
				if (getClip() != null)
					clipped.intersect(new Area(transform.createTransformedShape(getClip())));
				area = clipped.getBounds(); 
				if (offset != 0) {
					// Grows each side by (int)(offset/2+1). Example: line width 4 gives offset 2
					// and growth of 2 px per side.
					area.grow((int)(offset/2f+1), (int)(offset/2f+1));
				}
			
			} else {
			
				Rectangle bounds = shape.getBounds();
				if (offset != 0) {
					bounds.grow((int)(offset/2f+1), (int)(offset/2f+1));
				}
				
				Rectangle clipping = transform.createTransformedShape(getClip()).getBounds(); 
				area = bounds.intersection(clipping);
			}

			// Areas that are empty or fully clipped leave the layer unchanged.
			if (area.width > 0 && area.height > 0) {
				Object obj = layers.get(layers.size() - 1);
				// The first painted area replaces the placeholder; later areas are merged into the
				// same Rectangle.
				if (obj == placeholder) {
					layers.remove(layers.size()-1);
					layers.add(area);
				} else if (obj instanceof Rectangle) {
					((Rectangle)obj).add(area);
				}
			}
		}
	}
	
	/**
	 * Text closes the current layer. Repeated text, or text before any painting, adds no extra
	 * empty layers.
	 */
	private void wrapLayer() {
		Object obj = layers.get(layers.size()-1);
		if (obj == placeholder)
			return;
		
		layers.add(placeholder);
	}
	
	/**
	 * Sets the Transform in the current graphics state. 
	 *
	 * @param t the AffineTransform object to be used in the rendering
	 * process; it must be invertible
	 */
	public void setTransform(AffineTransform t) {
	
		// A zero determinant means the transform is not invertible. It is checked before applying,
		// so the old transform stays in place.
		if (t.getDeterminant() == 0)
			throw new IllegalArgumentException("Transform must be invertible: "+t);
		
		super.setTransform(t);
	}
	
	
	/**
	 * Composes an AffineTransform object with the Transform in this 
	 * Graphics2D. The resulting transform must be invertible.
	 *
	 * @param t the AffineTransform object to be composed with 
	 * the current Transform
	 */
	 public void transform(AffineTransform t) {
		super.transform(t);
		// Checked after composing, so when this throws, the non-invertible result remains
		// installed.
		if (getTransform().getDeterminant() == 0)
			throw new IllegalArgumentException("Transform must be invertible: "+getTransform());
	 }

	 /**
	  * Concatenates the current Graphics2D Transform
	  * with a scaling Transformation. The resulting
	  * transform must be invertible.
	  * 
	  * @param sx the factor to scale the x axis by
	  * @param sy the factor to scale the y axis by
	  */
	 public void scale(double sx, double sy) {
		super.scale(sx, sy);
		if (getTransform().getDeterminant() == 0)
			throw new IllegalArgumentException("Transform must be invertible: "+getTransform());
	 }
	 
	 /**
	  * Concatenates the current Graphics2D Transform with 
	  * a shearing Transform. The resulting transform must
	  * be invertible.
	  *
	  * @param shx the multiplier by which coordinates are 
	  * shifted in the positive X axis direction as a function
	  * of their Y coordinate
	  * @param shy the multiplier by which coordinates are 
	  * shifted in the positive Y axis direction as a function 
	  * of their X coordinate
	  */
	 public void shear(double shx, double shy) {
	 	super.shear(shx, shy);
	 	
		if (getTransform().getDeterminant() == 0)
			throw new IllegalArgumentException("Transform must be invertible: "+getTransform());
	 }

	 private void addShape(Shape shape) {
		 addShape(shape, 0);
	 }

	 /**
	  * Images are only recorded when the current layer already
	  * holds a painted area.
	  * @param r
	  */
	 private void addImage(Rectangle2D r) {
		// An image is ignored when the current layer is still empty.
		Object obj = layers.get(layers.size() - 1);
		if (obj == placeholder)
			return;	
		addShape(r, 0);
	}

	 
	 public void draw(Shape s) {
		if (disposed)
			return;
		Stroke stroke = getStroke();
		if (stroke instanceof BasicStroke) {
			BasicStroke basic = (BasicStroke)stroke;
			addShape(s, basic.getLineWidth()/2f);
		} else {
			// Other strokes are recorded by the outline they produce.
			fill(stroke.createStrokedShape(s));
		}
	}
	 
	
	public void drawRenderableImage(RenderableImage image, AffineTransform t) {
		if (disposed)
			return;
		
		// The image transform applies only while its bounds are recorded, then the old transform
		// is restored.
		AffineTransform oldTransform = getTransform();
		transform(t);
		addImage(new Rectangle2D.Float(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight()));
		setTransform(oldTransform);
	}

	public void drawRenderedImage(RenderedImage image, AffineTransform t) {
		if (disposed)
			return;
		
		AffineTransform oldTransform = getTransform();
		transform(t);
		addImage(new Rectangle(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight()));
		setTransform(oldTransform);
	}

	public void releaseImages() {
		while (images.size() > 0) {
			BufferedImage bi = (BufferedImage) images.remove(0);
			bi.flush();
		}
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		if (disposed)
			return;
		
		wrapLayer();
	}

	public void drawString(AttributedCharacterIterator aci, float x, float y) {
		if (disposed)
			return;
		
		wrapLayer();
	}

	public void drawString(String str, float x, float y) {
		if (disposed)
			return;
		
		wrapLayer();
	}

	public void fill(Shape s) {
		if (disposed)
			return;
		
		// Only a paint whose class is exactly java.awt.Color takes this path; other paints are
		// recorded as shapes. This path goes through addImage, so it is ignored while the layer is
		// empty.
		if (s instanceof Rectangle2D && getPaint().getClass()
				.equals(colorClass != null ? colorClass : (colorClass = classForName("java.awt.Color")))) {
			//This is a rectangular fill
			Rectangle2D r = (Rectangle2D) s;
			AffineTransform oldT = getTransform();
			// A zero width or height is skipped, because scaling by it would make the transform
			// non-invertible; such a rectangle paints no area.
			if (r.getWidth() != 0 && r.getHeight() != 0) {
				translate(r.getX(), r.getY());
				scale(r.getWidth(), r.getHeight());
				addImage(new Rectangle(0, 0, 1, 1));
				setTransform(oldT);
			}
		} else {
			addShape(s);
		}
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return null;
	}

	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		if (disposed)
			return;
		addShape(new Rectangle(x+dx, y+dy, w, h));
	}


	public Graphics create() {
		return new MacPeekGraphics2D(this);
	}

	public void dispose() {
		disposed = true;
	}

	public boolean drawImage(Image image, int x, int y, ImageObserver obs) {
		if (disposed)
			return true;
		if (image instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage) image;
			addImage(new Rectangle(x, y, bi.getWidth(), bi.getHeight()));
		} else {
			// Other images are loaded fully through one shared MediaTracker so their size is
			// known; the lock serializes this across instances. An interrupt skips recording.
			synchronized (mediaTrackerLock) {
				if (mediaTracker == null)
					mediaTracker = new MediaTracker(new JPanel());
				mediaTracker.addImage(image, 0);
				try {
					mediaTracker.waitForAll();
					addImage(new Rectangle(x, y, image.getWidth(null), image.getHeight(null)));
				} catch (InterruptedException e) {
				}
				mediaTracker.removeImage(image, 0);
			}
		}
		return true;
	}

	public boolean drawImage(Image image, int x, int y, int w, int h, ImageObserver obs) {
		if (disposed)
			return true;
		addImage(new Rectangle(x, y, w, h));
		return true;
	}

	public FontMetrics getFontMetrics(Font f) {
		// Metrics come from the static 1x1 image graphics, not from a screen device.
		return fmg.getFontMetrics(f);
	}

	public void setXORMode(Color color) {
	}


	static Class classForName(String className) {
		 try {
			 return Class.forName(className);
		 } catch (ClassNotFoundException ex) {
			 // A missing class is rethrown as an Error that carries the original exception as its
			 // cause.
			 throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		 }
	 }



}
