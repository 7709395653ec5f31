/*
 * Builds the tail shapes of a speech bubble from a BubbleBorder's tail type, tail point, center
 * point, tail angle and area. plotTail picks a builder by tail type: a row of shrinking circles
 * along a curve, a rectangular shaft with an arrowhead, or a single straight or curved wedge. It
 * then shifts every returned shape by the area's origin, so the points the builders read are
 * placed relative to the area's top-left corner. pointOnCurve evaluates the curve that the circle
 * tail samples, and clamp and drawArrow serve the arrow builder. All methods are static and keep
 * no state between calls.
 */
package com.t4l.visual.bubble;

import com.t4l.visual.VisualBubble;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class BubbleTailFactory
{

    
  /**
   * Create an array of transformed shapes that correspond to the specified bubble border.
   */
  public static Shape[] plotTail(BubbleBorder border)
  {
    // TAIL_NULL returns null, not an empty array, so callers must check for null before using
    // the result.
    if (border.getTailType()==VisualBubble.TAIL_NULL) return null;
      
    // Any tail type other than bubbled or arrow, including TAIL_CURVED and values not tested here,
    // goes to the straight or curved builder.
    Shape[] ret=null;
    if (border.getTailType()==VisualBubble.TAIL_BUBBLED)
      ret=bubbleTail(border);
    else if (border.getTailType()==VisualBubble.TAIL_ARROW)
      ret=arrowTail(border);
    else
      ret=straightOrcurvedTail(border);
    
    //Transform the tail
    Rectangle2D area=border.getArea();
    if (area!=null)
    {
      // One translation is shared by every shape; for an area at (40,10), a tail point at local
      // (5,0) ends up at (45,10).
      AffineTransform at=AffineTransform.getTranslateInstance(area.getX(),area.getY());
      for (int i=0;i<ret.length;i++)
      {
        // createTransformedShape returns a new shape, so each array entry is replaced rather than
        // changed in place.
        ret[i]=at.createTransformedShape(ret[i]);
      }
    }
    return ret;
  }
  
  
  /**
   * Draw a common bubble/comic style tail (or un-tail)
   */
  private static Shape[] straightOrcurvedTail(BubbleBorder border)
  {
    GeneralPath path=new GeneralPath();
    Point2D 
      tp=border.getTailPoint(),
      cp=border.getCenterPoint();
    
    double 
      width=border.getArea().getWidth(),
      height=border.getArea().getHeight();
    
    // The tip end of a curved tail (TAIL_CURVED) heads toward this control point, which shares the
    // tip's y, so it meets the tip horizontally.
    Point2D 
      ctrl=new Point2D.Double(cp.getX(),tp.getY());
    
    double 
      radius,
      tx,ty;
    
    // The wedge base is twice this radius wide; a 200x100 area gives radius 25 and a base 50 wide.
    radius=Math.min(width*0.25d,height*0.25d);
    // Adding a quarter turn to the tail angle puts the first base point beside the center, across
    // the tail direction. For tail angle 0 this is (cx, cy+radius), and the second base point is
    // (cx, cy-radius).
    tx=cp.getX()+Math.cos(border.getTailAngle()+Math.PI/2d)*radius;
    ty=cp.getY()+Math.sin(border.getTailAngle()+Math.PI/2d)*radius;
    path.moveTo((float) tx,(float) ty);
    
    
    if (border.getTailType()==VisualBubble.TAIL_CURVED)
    {
      // Both curved edges bend through the same control point, so the tail narrows into the tip
      // along a horizontal approach.
      path.quadTo((float) ctrl.getX(),(float) ctrl.getY(),(float) tp.getX(),(float) tp.getY());
    }
    else //is straight 
    {
      path.lineTo((float) tp.getX(),(float) tp.getY());
    }
    
    // Second base point, a quarter turn the other way, opposite the first across the center.
    tx=cp.getX()+Math.cos(border.getTailAngle()-Math.PI/2d)*radius;
    ty=cp.getY()+Math.sin(border.getTailAngle()-Math.PI/2d)*radius;
    
    if (border.getTailType()==VisualBubble.TAIL_CURVED)
    {
      path.quadTo((float) ctrl.getX(),(float) ctrl.getY(),(float) tx,(float) ty);
    }
    else //is straight 
    {
      // The path is left open; filling it joins this point back to the first base point, closing
      // the wedge.
      path.lineTo((float) tx,(float) ty);
    }
    
    return new Shape[]{path};
  }
  
  
  /**
   * Samples the curve from the center to the tail point, starting at radius = half the smaller
   * area dimension. A circle is added when the sample lies more than half the current radius from
   * the last placed point, and radius then shrinks by 15%. A 200x100 area gives circle sizes 50,
   * 42.5, 36.125 and so on. The t=0 sample equals the center and is never placed.
   */
  private static Shape[] bubbleTail(BubbleBorder border)
  {
    Vector paths=new Vector();
    Point2D 
      tp=border.getTailPoint(),
      cp=border.getCenterPoint();
    double 
      width=border.getArea().getWidth(),
      height=border.getArea().getHeight();
    Point2D 
      ctrl=new Point2D.Double(cp.getX(),tp.getY());
    double 
      radius;
    
    radius=Math.min(width*0.5d,height*0.5d);
    Point2D 
      tempPoint0=new Point2D.Double(),
      tempPoint1=new Point2D.Double(cp.getX(),cp.getY());
    
    for (double pctr=0.0; pctr<=1.0; pctr+=0.1)
    {
      tempPoint0=pointOnCurve(cp,ctrl,tp,pctr);
      // Distance is measured from the last circle placed, or from the center before any circle, so
      // samples that crowd together are skipped.
      if (tempPoint0.distance(tempPoint1)>radius*0.5d)
      {
        // The bounding box starts at the sample point, so each circle extends right and down from
        // the curve, and radius serves as its diameter.
        paths.add(new Ellipse2D.Double(tempPoint0.getX(),tempPoint0.getY(),radius,radius));
        tempPoint1=tempPoint0;
        radius*=0.85;
      }
    }
    
    return (Shape[]) paths.toArray(new Shape[paths.size()]);
  }
  
  
  private static double 
    pi4=Math.PI/4d;
  /**
   * Create the shapes which represent an arrow tail.
   */
  private static Shape[] arrowTail(BubbleBorder border)
  {
    Vector paths=new Vector();
    double 
      width=border.getArea().getWidth(),
      height=border.getArea().getHeight();
    // The area's local box grown by PADDING on every side; the shaft is clamped inside it.
    Rectangle2D r=new Rectangle2D.Double(
      -BubbleBodyFactory.PADDING,
      -BubbleBodyFactory.PADDING,
      width+BubbleBodyFactory.PADDING*2,
      height+BubbleBodyFactory.PADDING*2);
    Point2D 
      tp=border.getTailPoint();
    double 
      tailAngle=border.getTailAngle();
    Point2D 
      cp=border.getCenterPoint(),
      topLeft=new Point2D.Double(r.getMinX(),r.getMinY()),
      topRight=new Point2D.Double(r.getMaxX(),r.getMinY()),
      bottomRight=new Point2D.Double(r.getMaxX(),r.getMaxY()),
      bottomLeft=new Point2D.Double(r.getMinX(),r.getMaxY());
    // Angles from the center to each padded corner, using screen coordinates where y grows
    // downward.
    double 
      angTopLeft=Math.atan2(topLeft.getY()-cp.getY(),topLeft.getX()-cp.getX()),
      angTopRight=Math.atan2(topRight.getY()-cp.getY(),topRight.getX()-cp.getX()),
      angBottomRight=Math.atan2(bottomRight.getY()-cp.getY(),bottomRight.getX()-cp.getX()),
      angBottomLeft=Math.atan2(bottomLeft.getY()-cp.getY(),bottomLeft.getX()-cp.getX());
    
    // Shifting into [0, 2π) orders the corners when the center is inside the box: bottom-right
    // near π/4, bottom-left near 3π/4, top-left near 5π/4, top-right near 7π/4. Each pair then
    // bounds one edge's sector.
    if (angTopLeft<0) angTopLeft+=(Math.PI*2f);
    if (angTopRight<0) angTopRight+=(Math.PI*2f);
    if (angBottomRight<0) angBottomRight+=(Math.PI*2f);
    if (angBottomLeft<0) angBottomLeft+=(Math.PI*2f);
    
    
    GeneralPath path;
    double 
      arrowWidth=Math.min(width*0.25,height*0.25),
      halfWidth=arrowWidth*0.5;
    
    // Picks the top or bottom edge when the tail angle lies between the two top corners or the two
    // bottom corners. For a square box, an angle of 3π/2 (straight up on screen) falls between
    // 5π/4 and 7π/4.
    if ((tailAngle>angTopLeft && tailAngle<angTopRight) || (tailAngle>angBottomRight && tailAngle<angBottomLeft))
    {
      //Fit to horizontal edges of boundary box
      double 
        madTailx=clamp(tp.getX(),topLeft.getX()+halfWidth,topRight.getX()-halfWidth),
        madTaily=tp.getY();
      // Vertical shaft from the tail point's y to the center's y. Its x is clamped so the whole
      // shaft width stays inside the padded box; a 200-wide area gives halfWidth 12.5 and x limits
      // of -PADDING+12.5 and 187.5+PADDING.
      path=new GeneralPath();
      path.moveTo((float) (madTailx-halfWidth),(float) madTaily);
      path.lineTo((float) (madTailx-halfWidth),(float) cp.getY());
      path.lineTo((float) (madTailx+halfWidth),(float) cp.getY());
      path.lineTo((float) (madTailx+halfWidth),(float) madTaily);
      paths.add(path);
      
      // A rotation of 1.5π turns the arrow's local +x tip upward on screen; 0.5π turns it downward
      // for the bottom edge.
      double arotate=(Math.PI*1.5d);
      if (tailAngle>angBottomRight && tailAngle<angBottomLeft)
        arotate=(Math.PI*0.5d);
      path=drawArrow(arrowWidth*2d,madTailx,madTaily,arotate);
      paths.add(path);
    }
    else
    {
      //Fit to the vertical edges of the boundary box
      double 
        madTailx=tp.getX(),
        madTaily=clamp(tp.getY(),topLeft.getY()+halfWidth,bottomLeft.getY()-halfWidth);
      // Horizontal shaft from the tail point's x to the center's x, with its y clamped between the
      // padded box's top and bottom.
      path=new GeneralPath();
      path.moveTo((float) madTailx,(float) (madTaily-halfWidth));
      path.lineTo((float) cp.getX(),(float) (madTaily-halfWidth));
      path.lineTo((float) cp.getX(),(float) (madTaily+halfWidth));
      path.lineTo((float) madTailx,(float) (madTaily+halfWidth));
      paths.add(path);
      
      double arotate=(0);
      // Only the left-edge sector, between bottom-left and top-left, flips the arrow to point
      // left. Every other angle points it right.
      if (tailAngle>angBottomLeft && tailAngle<angTopLeft) arotate=Math.PI;
      
      path=drawArrow(arrowWidth*2d,madTailx,madTaily,arotate);
      paths.add(path);
    }


    return (Shape[]) paths.toArray(new Shape[paths.size()]);
  }
  
  
  /**
   * Makes a triangle with its tip at local (0.8,0) and its base at x=-0.2, running from y -0.5 to
   * 0.5. The head is size wide across and size*0.25 long, with its tip size*0.2 past (tx,ty) in
   * the rotated direction. For size 50 that gives a head 50 wide and 12.5 long.
   */
  private static GeneralPath drawArrow(double size,double tx,double ty, double angle)
  {
    GeneralPath gp=new GeneralPath();

    gp.moveTo(-0.2f,-0.5f);
    gp.lineTo(0.8f,0);
    gp.lineTo(-0.2f,0.5f);
    gp.lineTo(-0.2f,-0.5f);
    gp.lineTo(0.8f,0);
    // Each call adds its step before the earlier ones in point order, so points are scaled first,
    // then rotated, then translated to (tx,ty).
    AffineTransform m=new AffineTransform();
    m.translate(tx,ty);
    m.rotate(angle);
    m.scale(size*0.25,size);
    gp.transform(m);

    return gp;
  }
  
  
  private static double clamp(double val, double min, double max)
  {
    // min is tested first, so if min exceeds max (a box narrower than the shaft), values below min
    // give min and all others give max.
    return val<min? min : val>max? max : val;
  }
  
  
  public static Point2D pointOnCurve(Point2D p0, Point2D ctrl, Point2D p1, double t)
  {
    // Quadratic Bézier weights: t=0 gives p0, t=1 gives p1, and t=0.5 gives a quarter of p0 plus
    // half of ctrl plus a quarter of p1. t is not clamped.
    double 
      x=Math.pow(1d-t,2)*p0.getX()+2*(1.0-t)*t*ctrl.getX()+Math.pow(t,2)*p1.getX(),
      y=Math.pow(1d-t,2)*p0.getY()+2*(1.0-t)*t*ctrl.getY()+Math.pow(t,2)*p1.getY();
    return new Point2D.Double(x,y);
  }
  
}
