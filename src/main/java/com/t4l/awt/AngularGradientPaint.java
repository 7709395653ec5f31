package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Paints colors by angle around a center, with the angle measured after this paint's own
 * transform.
 */
public class AngularGradientPaint implements Paint {
	/**
	 * Never null after construction; an identity transform is used when none is given.
	 */
	AffineTransform	transform;
	private Rectangle2D.Float	gradientBounds;
	Point2D		point2;
	
	int transparency;
	Color[]		colors;
	float[]		intervals;
	float 		initialAngle;	/*< Measured in radians from the positive X axis. */
	
		/** Return the AffineTransform that will be used to transform
		 *	this angular gradient when it we construct an
		 *	AngularGradientPaintContext. */
	public AffineTransform getTransform() {
		// Returns a copy, so callers cannot alter this paint.
		return new AffineTransform(transform);
		}
		
		/** Return the center around which this angular gradient will be rendered. */
	public Point2D getCenter() {
		// The center is recovered from the middle of the 40 by 40 bounds built in the constructor.
		Point2D p = new Point2D.Float();
		p.setLocation(gradientBounds.getCenterX(),gradientBounds.getCenterY());
		return p;
		}
		
		/** Return this Paint's bounds. */
	public Rectangle2D getBounds() {
		return (Rectangle2D) gradientBounds.clone();
	}
	
		/** Return the point on which this angular gradient will seem to be anchored.
		 *	This is the point at which the initial angle will be pointed from the
		 *	center.  If this paint was built from two points, this is the second
		 *	of them; otherwise it is derived from the initial angle.
		 */
	public Point2D getPoint2() {
		Point2D p = new Point2D.Float();
		if (point2!=null) {
			p.setLocation(point2);
			}
		else {
			Point2D center = getCenter();
			// Without a stored second point, this is 100 units from the center along the initial
			// angle; an angle of 0 gives center plus (100, 0).
			p.setLocation(
				center.getX()+100*(Math.cos(initialAngle)), 
				center.getY()-100*(Math.sin(initialAngle)));
			}
		return p;
	}
	
		/** Return an AngularGradientPaint that will be used to pin the origin of
		 *	the gradient to the given point, and gradient through the color in the
		 *	direction of (p2-p1),
		 */
	public AngularGradientPaint deriveAngularGradientPaint(Point2D newCenter, Point2D newPoint2) {
		return new AngularGradientPaint(
			newCenter,
			newPoint2,
			colors, 
			intervals, 
			transform);
	}
	
		/** Return an AngularGradientPaint that will be used to gradient through the
		 *	given colors, around the same CENTER and using the same TRANSFORM. 
		 *
		 *	The intervals used on this gradient will be the same as those used on
		 *	the AngularGradientPaint on which the method is invoked.  The number of
		 *	colors that are specified here must be one more than the number of
		 *	intervals used on the original instance of AngularGradientPaint.
		 */
	public AngularGradientPaint deriveAngularGradientPaint(Color[] newColors) {
		// newColors must have intervals.length+1 entries or the constructor throws. The stored
		// intervals already sum to 1, so normalizing them again leaves them unchanged up to
		// rounding.
		return new AngularGradientPaint(
			getCenter(),
			getPoint2(),
			newColors, 
			intervals,
			transform);
	}
	
		/**
		 *	Returns a human-readable string representation of this AngularGradientPaint
		 */
	public String toString() {
		return	"AngularGradientPaint[ "
				+"center="+getCenter()+" "
				+"point2="+getPoint2()+" "
				+"transform="+getTransform()+"]";
	}
	
		/**
		 *	Return a copy of this paint whose gradient is rendered DX, DY away from
		 *	where it would normally be drawn.  This method will translate according
		 *	to the global coordinate system, regardless of the transform given, so
		 *	as to match the behavior of the Paint interface.
		 *
		 *	However, for this method, the numbers DX and DY are NOT coordinates in
		 *	the global coordinate system.  Therefore, for instance, translate(-10,-10)
		 *	might not be a translate to the upper-left.
		 *
		 *	@param dx The number of pixels that you wish that gradient to be translated
		 *		along the X-axis.
		 *	@param dy The number of pixel that you wish that gradient to be translated
		 *		along the Y-axis.
		 */
	public AngularGradientPaint translate(double dx, double dy) {
		// An offset is a vector, so only the linear entries of the inverse are used and its
		// translation entries are ignored. For example, a 2x scale transform turns translate(10,0)
		// into a center shift of 5, which renders as 10.
		if (!transform.isIdentity()) {	
			double oldDX = dx;
			double oldDY = dy;
			double[]	matrix = new double[6];
			// Map the offset through the linear part of the inverse transform.
			AffineTransform inverse = transform;
			try {
				inverse = inverse.createInverse();
				}
			catch (java.awt.geom.NoninvertibleTransformException ex) {
				// A non-invertible transform makes translation impossible and is reported
				// unchecked.
				throw new RuntimeException(ex.getLocalizedMessage());
				}
			inverse.getMatrix(matrix);
			dx =    oldDX*matrix[0]
					+oldDY*matrix[2];
			dy =    oldDX*matrix[1]
					+oldDY*matrix[3];
			}
		Point2D center = getCenter();
		Point2D p2		= getPoint2();
		center.setLocation(
			center.getX()+dx,
			center.getY()+dy);
		p2.setLocation(
			p2.getX()+dx,
			p2.getY()+dy);
		// The result always has a stored second point and keeps this paint's transform.
		return deriveAngularGradientPaint(center,p2);
		}
		
		/** Return a copy of the colors used to paint this gradient. */
	public Color[] getColors() {
		Color[] colors = new Color[this.colors.length];
		System.arraycopy(this.colors,0,colors,0,this.colors.length);
		return colors;
	}
	
		/** Return a copy of the intervals used to place colors in this gradient on
			a fractional, rather than absolute, basis.  The return value will be
			in the range [0,1].
		 */
	public float[] getIntervals() {
		float[] ret = new float[intervals.length];
		System.arraycopy(intervals,0,ret,0,intervals.length);
		return ret;
	}
	
	public AngularGradientPaint(Point2D center, Point2D p2, Color[] colors, float[] intervals) {
		this(center,p2,colors,intervals,null);
		}
		
	public AngularGradientPaint(Point2D center, Point2D p2, Color[] colors, float[] intervals, AffineTransform t) {
		// The angle from the center to p2 is negated. A p2 directly to the right gives 0; one
		// directly below gives -pi/2, later wrapped to 3pi/2.
		this(
			center,
			colors,
			intervals,
			-(float) 
			Math.atan2(
				p2.getY()-center.getY(),
				p2.getX()-center.getX()),
			t);
		// Stored after delegation so getPoint2 returns p2 exactly, not a point derived from the
		// angle.
		point2 = new Point2D.Float();
		point2.setLocation(p2);
		}

	public AngularGradientPaint(Point2D center, Color[] colors, float[] intervals, float angularOffset) {
		this(center,colors,intervals,angularOffset,null);
		}

	public AngularGradientPaint(Point2D center, Color[] colors, float[] intervals, float angularOffset, AffineTransform transform) {

		// Copy the transform
		if (transform==null) {
			// Copied so later changes to the caller's transform do not affect this paint.
			this.transform = new AffineTransform();
			}
		else {
			this.transform = new AffineTransform(transform);
			}

		// Perform argument checks	
		if (center==null) {
			throw new IllegalArgumentException("center==null");
			}
		if (colors==null) {
			throw new IllegalArgumentException("colors==null");
			}
		if (intervals==null) {
			throw new IllegalArgumentException("I==null");
			}
		// Needs at least two colors and exactly one more color than intervals; for example, 3
		// colors need 2 intervals.
		if (colors.length<2) {
			throw new IllegalArgumentException("colors.length<2");
			}
		if (colors.length!=intervals.length+1) {
			throw new IllegalArgumentException("colors.length!=I.length+1");
			}
		
		Rectangle2D bounds = new Rectangle2D.Double(
			center.getX()-20,
			center.getY()-20,
			40,
			40);
		gradientBounds = new Rectangle2D.Float();
		gradientBounds.setRect(
			(float) bounds.getX(), 
			(float) bounds.getY(),
			(float) bounds.getWidth(),
			(float) bounds.getHeight());
		this.colors = new Color[colors.length];
		System.arraycopy(colors,0,this.colors,0,colors.length);
		// The intervals are copied before normalizing, so the caller's array is never modified.
		float[] temp = new float[intervals.length];
		System.arraycopy(intervals,0,temp,0,intervals.length);
		intervals = temp;
		float sum = 0;
		for (int i=0; i<intervals.length; i++) {
			// Rejecting zero and negative intervals keeps the sum positive for the division below.
			// For example, [1,3] becomes [0.25,0.75].
			if (intervals[i]<=0) {
				throw new IllegalArgumentException("Cannot use negative or null interval: "+intervals[i]);
				}
			sum+=intervals[i];
			}
		for (int i=0; i<intervals.length; i++) {
			intervals[i]=intervals[i]/sum;
			}
		this.intervals = intervals;
		// A single color with alpha below 255 makes the whole paint TRANSLUCENT.
		boolean opaque = true;
		for (int i=0; i<this.colors.length; i++) {
			opaque = (opaque && this.colors[i].getAlpha()==255);
			}
		if (opaque) {
			transparency = OPAQUE;
			}
		else {
			transparency = TRANSLUCENT;
			}
		// Adds 2pi until the angle is non-negative; values above 2pi are not reduced.
		while (angularOffset<0) {
			angularOffset = angularOffset+(2*(float)Math.PI);
			}
		this.initialAngle = angularOffset;
		}
		
		/** Return the angle from the positive X axis at which the angular gradient
			will start */
	public float getInitialAngle() {
		return initialAngle;
		}
	
	/**
	 * One cached context is reused while the combined transform and antialias setting match. The
	 * color model and bounds passed to createContext are not part of that check.
	 */
	AngularGradientPaintContext	lastContext		= null;
	AffineTransform				lastTransform	= null;
	boolean						lastAntialias	= false;
	
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform transform, RenderingHints hints) {
		AffineTransform combined;
		if (transform==null) {
			combined = new AffineTransform();
			}
		else {
			combined = new AffineTransform(transform);
			}
		// The paint's own transform is applied first, then the device transform.
		combined.concatenate(this.transform);
		boolean antialias;
		// The first key present decides: antialiasing, then color rendering, then rendering.
		// Default values count as on, and missing hints mean on.
		if (hints!=null) {
			if (hints.containsKey(RenderingHints.KEY_ANTIALIASING)) {
				antialias =     hints.get(RenderingHints.KEY_ANTIALIASING).equals(RenderingHints.VALUE_ANTIALIAS_ON)
								|| hints.get(RenderingHints.KEY_ANTIALIASING).equals(RenderingHints.VALUE_ANTIALIAS_DEFAULT);
				}
			else if (hints.containsKey(RenderingHints.KEY_COLOR_RENDERING)) {
				antialias =     hints.get(RenderingHints.KEY_COLOR_RENDERING).equals(RenderingHints.VALUE_COLOR_RENDER_QUALITY)
								|| hints.get(RenderingHints.KEY_COLOR_RENDERING).equals(RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
				}
			else if (hints.containsKey(RenderingHints.KEY_RENDERING)) {
				antialias =     hints.get(RenderingHints.KEY_RENDERING).equals(RenderingHints.VALUE_RENDER_QUALITY)
								|| hints.get(RenderingHints.KEY_RENDERING).equals(RenderingHints.VALUE_RENDER_DEFAULT);
				}
			else {
				antialias = true;
				}
			}
		else {
			antialias = true;
			}
		try {
			if (lastContext == null 
			|| lastTransform == null
			|| !lastTransform.equals(combined)
			|| lastAntialias != antialias) {
				// A copy is stored so the cache key cannot change underneath it.
				lastTransform 	= new AffineTransform(combined);
				lastAntialias	= antialias;
				lastContext 	= 
					new AngularGradientPaintContext(
						gradientBounds, 
						colors, 
						intervals, 
						combined, 
						initialAngle,
						antialias);
				}
			return lastContext;
			}
		catch (java.awt.geom.NoninvertibleTransformException ex) {
			// The context constructor rejects a combined transform that cannot be inverted.
			throw new IllegalArgumentException("transform should be invertible: "+transform);
			}
		}
		
	public int getTransparency() {
		return transparency;
	}
	}
