/*
 * Stateless geometry helpers for bubble drawing. They interpolate along a segment, offset a point
 * sideways from a segment's midpoint, space points evenly around an ellipse, and build an ellipse
 * around an origin-placed rectangle.
 */
package com.t4l.visual.bubble;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class BubbleUtils
{
  /**
   * Interpolate point which intersects the line between
   * two points at the specified relative distance.
   */
  public static Point2D interpolatePoint(Point2D p0, Point2D p1, double level)
  {
    double 
      x=p0.getX()+((p1.getX()-p0.getX())*level),
      y=p0.getY()+((p1.getY()-p0.getY())*level);
    return new Point2D.Double(x,y);
  }
  
  
  public static Point2D perpindicularPoint(Point2D p0, Point2D p1, double distance)
  {
    Point2D
      mid=interpolatePoint(p0,p1,0.5d);
    double 
      dis=p0.distance(p1)*0.5d,
      angle=Math.atan2(p1.getY()-p0.getY(),p1.getX()-p0.getX())-(Math.PI/2d);
    double
      x=mid.getX()+(Math.cos(angle)*distance),
      y=mid.getY()+(Math.sin(angle)*distance);
    return new Point2D.Double(x,y);
  }
  
  
  public static Point2D[] plotPoints(Ellipse2D ellipse, double distance)
  {
    Vector points=new Vector();
    double 
      cx=ellipse.getCenterX(),
      cy=ellipse.getCenterY(),
      a=ellipse.getWidth()/2d,
      b=ellipse.getHeight()/2d;
    double
      pi2=Math.PI*2d,
      astep=0.01,
      x0=0.0,y0=0.0,
      x1=cx+a,y1=cy+0.0,
      d=0.0;
    // Walks the outline from (cx+a, cy) in 0.01-radian steps, summing chord lengths. A point is
    // emitted each time the sum passes distance, and the remainder carries over.
    for (double i=astep; i<pi2; i+=astep)
    {
      x0=cx+a*Math.cos(i);
      y0=cy+b*Math.sin(i);
      d+=Math.sqrt(((x1-x0)*(x1-x0))+((y1-y0)*(y1-y0)));
      
      if (d>distance)
      {
        points.add(new Point2D.Double(x0,y0));
        d-=distance;
      }
      
      x1=x0;
      y1=y0;
    }
    //Always add the last point!
    points.add(new Point2D.Double(x0,y0));
    return (Point2D[]) points.toArray(new Point2D[points.size()]);
  }
  
  
  /**
   * Create an ellipse enclosing a rectangle of the given size placed at the origin.
   */
  public static Ellipse2D inscribeEllipse(Rectangle2D rect)
  {
    // The ellipse is 1.5 times the rectangle's size and shifted back a quarter, so it is centered
    // on the rectangle. A 100x40 rectangle gives bounds (-25,-10,150,60) centered at (50,20).
    double 
      x=-rect.getWidth()*0.25,
      y=-rect.getHeight()*0.25,
      a=rect.getWidth()*1.5,
      b=rect.getHeight()*1.5;
    return new Ellipse2D.Double(x,y,a,b);
  }
}
