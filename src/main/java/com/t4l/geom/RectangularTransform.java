package com.t4l.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class is a simpler version of <code>AffineTransform</code>.  It does not handle rotation.  
 */
public class RectangularTransform  {
  /**
   * A point maps as x' = sx * x + tx and y' = sy * y + ty, and these defaults give the identity.
   */
  double tx = 0.0;
  double ty = 0.0;
  double sx = 1.0;
  double sy = 1.0;
  
  private  static final double TOLERANCE = 1e-9;
  
  public RectangularTransform() {
    
  }
  
  public RectangularTransform(Rectangle2D oldRect, Rectangle2D newRect) {
    setTransform(oldRect, newRect);
  }
  
  public RectangularTransform( double sx, double sy, double tx, double ty) {
    setTransform(sx, sy, tx, ty);
  }
  
  
  /** Returns the determinant of the matrix representation of the transform.
   *
   * The determinant is sx * sy.
   */
  public double getDeterminant()
    {
    return sx*sy; 
    } 

  public void setToIdentity() {
    sx = 1.0;
    sy = 1.0;
    tx = 0.0;
    ty = 0.0;
  }
  
  public String toString() {
    return "RectangularTransform[ sx = " + sx + " sy = " + sy + " tx = " + tx + " ty = " + ty + "]";
  }  

 /**
  * 
  * @param transform RectangularTransform
  */
 public void concatenate(RectangularTransform transform) {
   // AffineTransform.concatenate applies the argument first. With this sx 2, tx 1 and the
   // argument's sx 3, tx 4, x becomes 2 * (3x + 4) + 1 = 6x + 9. With no shear, the scale and
   // translate can be read back exactly.
   AffineTransform me = new AffineTransform(sx, 0, 0, sy, tx, ty);
   AffineTransform them = new AffineTransform(transform.sx, 0, 0, transform.sy, transform.tx, transform.ty);
   me.concatenate(them);
   sx = me.getScaleX();
   sy = me.getScaleY();
   tx = me.getTranslateX();
   ty = me.getTranslateY();
 }
 
 /**
  * This builds a new instance from the four fields and does not use Object.clone.
  */
 public Object clone() {
   return new RectangularTransform(sx, sy, tx, ty);
 }

  /**
   * 
   * @param sx double
   * @param sy double
   * @param tx double
   * @param ty double
   */
  public void setTransform(double sx, double sy, double tx, double ty) {
    this.sx  = sx;
    this.sy  = sy;
    this.tx = tx;
    this.ty = ty;
  } 
 
  /**
   * 
   * @param oldRect Rectangle2D
   * @param newRect Rectangle2D
   */
  public void setTransform(Rectangle2D oldRect, Rectangle2D newRect)
  {
    // This maps oldRect onto newRect. For old (0, 0, 10, 20) and new (5, 5, 20, 10) it gives sx 2,
    // sy 0.5, tx 5 and ty 5, so the corner (10, 20) lands on (25, 15). An old rectangle with zero
    // width or height gives an infinite or NaN scale.
    sx = newRect.getWidth()/oldRect.getWidth();
    sy = newRect.getHeight()/oldRect.getHeight();
    tx = (-oldRect.getX()) * sx + newRect.getX();
    ty = (-oldRect.getY()) * sy + newRect.getY();
  }
  
  /**
   * 
   * @return boolean
   */
  public boolean isIdentity() {
    // The small tolerance lets rounding from concatenate or createInverse still count as identity.
    return Math.abs(sx - 1) < TOLERANCE && 
           Math.abs(sy - 1) < TOLERANCE && 
           Math.abs(tx) < TOLERANCE && 
           Math.abs(ty) < TOLERANCE;
  }
  
  /**
   * Transforms the specified rect object by 
   * this transform, and stores the result in 
   * a new rect object which is 
   * returned for convenience.
   * @param rect Rectangle2D
   * @return Rectangle2D
   */
  public Rectangle2D transform(Rectangle2D rect) {
    return transform(rect, null);
  }
  
  public Rectangle2D transform(Rectangle2D originalRect, Rectangle2D destRect ) {
    if (destRect == null) {
      destRect =new Rectangle2D.Double();
    }
    // A negative scale gives a negative width or height, which is passed through as computed.
    destRect.setFrame(originalRect.getX() * sx + tx, originalRect.getY() * sy + ty, originalRect.getWidth() * sx, originalRect.getHeight() * sy);
    return destRect;
  }
  
  /** Transforms an array of floating point coordinates by this transform.
   * The two coordinate array sections can be exactly the same or can be
   * overlapping sections of the same array without affecting the validity
   * of the results.  This method ensures that no source coordinates are
   * overwritten by a previous operation before they can be transformed.
   * The coordinates are stored in the arrays starting at the indicated
   * offset in the order [x0, y0, x1, y1, ..., xn, yn].
   * @param srcPts specifies the array containing the source floating point
   * coordinates.
   * @param dstPts specifies the array into which the transformed floating
   * point coordinates are returned.
   */
  public void transform(float[] srcPts, int srcOff,
                        float[] dstPts, int dstOff,
                        int numPts) {
    if (dstPts == srcPts &&
        dstOff > srcOff && dstOff < srcOff + numPts*2)
    {
      /*
       * If the arrays overlap partially with the destination arrays
       * trailing the source arrays, this transform would
       * stomp on the srcPts data before it needs it.
       */
      System.arraycopy(srcPts, srcOff, dstPts, dstOff, numPts * 2);
      // After the copy, the source values sit at dstOff, so the loop transforms them in place
      // there.
      srcOff = dstOff;
    }
    // If numPts is zero or negative, nothing is written.
    while (--numPts >= 0) {
      // The arithmetic runs in double and is narrowed to float only on store.
      dstPts[dstOff++] = (float) (sx * srcPts[srcOff++] + tx);
      dstPts[dstOff++] = (float) (sy * srcPts[srcOff++] + ty);
    }
  }
 
  /**
   * 
   * @param srcPts double[]
   * @param srcOff int
   * @param dstPts double[]
   * @param dstOff int
   * @param numPts int
   */
  public void transform(double[] srcPts, int srcOff,
                        double[] dstPts, int dstOff,
                        int numPts) {
    if (dstPts == srcPts &&
        dstOff > srcOff && dstOff < srcOff + numPts*2)
    {
      /*
       * If the arrays overlap partially with the destination arrays
       * trailing the source arrays, this transform would
       * stomp on the srcPts data before it needs it.
       */
      System.arraycopy(srcPts, srcOff, dstPts, dstOff, numPts * 2);
      srcOff = dstOff;
    }
    while (--numPts >= 0) {
      dstPts[dstOff++] = sx * srcPts[srcOff++] + tx;
      dstPts[dstOff++] = sy * srcPts[srcOff++] + ty;
    }
  }
  
 /**
  * 
  * @param p Point2D
  * @return Point2D
  */
 public Point2D transform(Point2D p) {
   return transform(p, null);
 }
 
 /**
  * 
  * @param originalPoint Point2D
  * @param destPoint Point2D
  * @return Point2D
  */
 public Point2D transform(Point2D originalPoint, Point2D destPoint) {
   if  (destPoint == null) {
     destPoint = new Point2D.Double();
   }
   destPoint.setLocation(originalPoint.getX() * sx + tx, originalPoint.getY() * sy + ty);
   return destPoint;
 }

  public AffineTransform createAffineTransform() {
    return new AffineTransform(sx, 0, 0, sy, tx, ty);
  }
  
  public RectangularTransform createInverse() {
    // Solving x' = sx * x + tx for x gives scale 1 / sx and offset -tx / sx. For sx 2 and tx 6,
    // that is 0.5 and -3. A zero scale yields infinities.
    return new RectangularTransform(1.0/sx, 1.0/sy, -tx/sx, -ty/sy);
  }
  
}
