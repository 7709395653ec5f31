/*
 * Builds the outline shapes of a speech-bubble body from a BubbleBorder, choosing the construction
 * by the border's body type. plotBody first sets the shared static PADDING from the border's
 * stroke, then calls one body builder, then shifts the result to the border's area origin. Every
 * builder draws in local coordinates with the area's top-left at 0,0, reading only the area's
 * width and height, the stroke, and PADDING. Because PADDING is static and rewritten on each
 * plotBody call, the builders depend on plotBody having set it for the same border just before.
 */
package com.t4l.visual.bubble;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.WaveStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.visual.VisualBubble;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class BubbleBodyFactory {
/**
 * Margin the padded bodies extend beyond the area on every side; plotBody rewrites it before each
 * build, so it is shared by all borders.
 */
protected static int PADDING=5; 

    /**
     * Builds the body shapes for the border's body type, translated to the border's area.
     */
    public static Shape[] plotBody(BubbleBorder border) {
    	// With an active stroke the margin grows by the stroke width, truncated to int: a 1.5
    	// stroke gives 5 + 1.5 = 6.5, stored as 6.
    	if(border.isStrokeActive()) {
    		PADDING= (int)(5.f +SetStrokeAction.getStrokeWidth(border.getStroke()));
    	} else {
    		PADDING= 5;
    	}
    	Shape[] ret=null;
    		// Body types not matched below, including the BODY_ELLIPSE default of getBodyType,
    		// fall through to the plain ellipse.
    		if (border.getBodyType() == VisualBubble.BODY_BUBBLE) {
    			ret= bubbleBody(border);
    		}
    		else if (border.getBodyType() == VisualBubble.BODY_RECTANGLE) {
    			ret= rectBody(border);
    		}
    		else if (border.getBodyType() == VisualBubble.BODY_SPIKE) {
    			ret= spikeBody(border);
    		}
    		else if (border.getBodyType() == VisualBubble.BODY_BANNER0) {
    			ret= banner0Body(border);
    		}
    		else if (border.getBodyType() == VisualBubble.BODY_BANNER1) {
    			ret= banner1Body(border);
    		}
    		else if (border.getBodyType() == VisualBubble.BODY_ORNATE0) {
    			ret= ornate0Body(border);
    		}
    		else if (border.getBodyType() == VisualBubble.BODY_ORNATE1) {
    			ret= ornate1Body(border);
    		}
    		else { 
    			ret= ellipseBody(border);
    		}
    		// Builders work at the origin, so each shape is moved by the area's x and y; with no
    		// area the shapes stay in local coordinates.
    		Rectangle2D area= border.getArea();
    		if (area != null) {
    			AffineTransform at= AffineTransform.getTranslateInstance(area.getX(), area.getY());
    			for (int i= 0; i < ret.length; i++)
    				ret[i]= at.createTransformedShape(ret[i]);
    		}
    		
    	return ret;
    }
    
    /**
     * One ellipse fitted by BubbleUtils into the unpadded width-by-height box.
     */
    private static Shape[] ellipseBody(BubbleBorder border) {
    	double width= border.getArea().getWidth(); 	double height= border.getArea().getHeight();    	
    	Ellipse2D ellipse= BubbleUtils.inscribeEllipse(new Rectangle2D.Double(0,0, width,height));
    	return	new Shape[] { ellipse };    
    }
    /**
     * Only the top and bottom edges are curves; their control points sit 1 unit inside the edge at
     * the horizontal midpoint of width+pad, giving a slight bow.
     */
    private static Shape[] rectBody(BubbleBorder border) { 
    	final float width= (float)border.getArea().getWidth();		final float height= (float)border.getArea().getHeight();
    	final float pad= PADDING;    
  
    	// padded rectangle whose top and bottom edges bow slightly inward
    	GeneralPath r= new GeneralPath(); 
    	r.moveTo(-pad,-pad);
    	r.quadTo((width+pad)/2, -pad+1, width+pad, -pad);
    	r.lineTo(width+pad, height+pad);
    	r.quadTo((width+pad)/2, height+pad-1, -pad, height+pad);
    	r.lineTo(-pad,-pad);
    	r.closePath();    
    	return	new Shape[] { r };    		
    }
    /**
     * Zigzag around the fitted ellipse: for each pair of neighbouring plotted points a line goes
     * out to a point from BubbleUtils.perpindicularPoint and back to the next plotted point.
     */
    private static Shape[] spikeBody(BubbleBorder border) {
		GeneralPath path = new GeneralPath();
		
		double width= border.getArea().getWidth(); 
		double height= border.getArea().getHeight();
		Ellipse2D ellipse= BubbleUtils.inscribeEllipse(new Rectangle2D.Double(0,0, width,height));			
		width= ellipse.getWidth(); 
		height= ellipse.getHeight();
		
		// Spacing scale taken as 2π times the diagonal of the ellipse's box; for a 100 by 100
		// ellipse that is 2π·141.42 ≈ 888.6, so the spike spacing is about 17.8.
		double circum= Math.PI * 2 * Math.sqrt(width * width + height * height);
		
		// spike spacing along the ellipse
		double diameter= circum / 50;
		double radius= diameter / 2;
		
		Point2D[] points= BubbleUtils.plotPoints(ellipse, diameter);
		
		Point2D prev= points[0], cur;
		path.moveTo((float) prev.getX(), (float) prev.getY());
		for (int i= 1; i < points.length; i++) {
			cur= points[i];
			Point2D offset= BubbleUtils.perpindicularPoint(prev, cur, diameter);
			path.lineTo((float) offset.getX(), (float) offset.getY());
			path.lineTo((float) cur.getX(), (float) cur.getY());
			prev= points[i];
		}	
		// Closing segment from the last plotted point back to the first, so the zigzag runs all
		// the way round.
		cur= points[0];
		Point2D offset= BubbleUtils.perpindicularPoint(prev, cur, diameter);
		path.lineTo((float) offset.getX(), (float) offset.getY());
		path.lineTo((float) cur.getX(), (float) cur.getY());		
		return	new Shape[] { path };    		
	
    }
    /**
     * Cloud body: a small circle centred halfway between each pair of neighbouring plotted points,
     * plus the ellipse itself, so the union has a scalloped rim.
     */
    private static Shape[] bubbleBody(BubbleBorder border) {

    	Vector paths= new Vector();
    	 
		double width= border.getArea().getWidth(); double height= border.getArea().getHeight();
		Ellipse2D ellipse= BubbleUtils.inscribeEllipse(new Rectangle2D.Double(0,0, width,height));			
		width= ellipse.getWidth(); 
		height= ellipse.getHeight();
		
		// Same scale as spikeBody but divided by 25, giving twice the spacing; a 100 by 100
		// ellipse gives circles about 35.5 across.
		double circum= Math.PI * 2 * Math.sqrt(width * width + height * height);
		// size of each small circle along the ellipse
		double diameter= circum / 25;
		double radius= diameter / 2;
		
		Point2D[] points= BubbleUtils.plotPoints(ellipse, diameter);
		
		Point2D prev= points[0], cur, center;
		for (int i= 1; i < points.length; i++) {
			cur= points[i];
			center= BubbleUtils.interpolatePoint(prev, cur, 0.5);
			paths.add(new Ellipse2D.Double(center.getX() - radius,
								center.getY() - radius,
								diameter,
								diameter)
			);
			prev= points[i];
		}	
		// Adds the circle between the last and the first point so the ring of circles has no gap.
		cur= points[0];
		center= BubbleUtils.interpolatePoint(prev, cur, 0.5);
		paths.add(new Ellipse2D.Double(center.getX() - radius,
								center.getY() - radius,
								diameter,
								diameter)
		);
		
		// The ellipse fills the middle; updateBorder unions all returned shapes into one Area.
		paths.add(ellipse);
    		
    	return (Shape[]) paths.toArray(new Shape[paths.size()]);
    }  

   /**
    * Ribbon-like body: the padded rectangle with its top arched upward and its bottom corners
    * pulled down by the same amount.
    */
   private static Shape[] banner0Body(BubbleBorder border) {
   		double w=border.getArea().getWidth();
		double h= border.getArea().getHeight();
      final Rectangle2D r= new Rectangle2D.Double(-PADDING, -PADDING,w+PADDING*2,h+PADDING*2);    	
      final float x= (float)r.getX();
      final float y= (float)r.getY();
      final float w0= (float)r.getWidth();
      final float h0= (float)r.getHeight();  

      
      // Trial curve that sets the arch size from the width: its control point is 0.2·w0 above the
      // top edge.
      final GeneralPath bend = new GeneralPath();
      bend.moveTo(x,y);
      bend.quadTo(x+w0*0.5f,y-w0*0.20f,x + w0, y);
      
      Rectangle2D bendBounds= MiscAWT.getBounds(bend, null, null);
      // Half the measured height of the trial curve's bounds is the offset used for the top arch
      // and for how far the bottom corners drop.
      final float bendAmount= (float)(bendBounds.getHeight() * 0.5d);
      
      GeneralPath path = new GeneralPath();
      path.moveTo(x, y);
      path.quadTo(x+w0*.5f,y-bendAmount,x + w0, y);
    	
      //DOWN the side hole
      path.lineTo(x + w0, y + h0+bendAmount);
      path.quadTo(x+w0*.5f,y+h0,x,y+h0+bendAmount);
      // side hole
      path.lineTo(x,y);
      return	new Shape[] { path };
  }  	    
    
     /**
      * Arched banner with a folded end piece on each side; the end piece is drawn once, copied and
      * placed at both ends.
      */
     private static Shape[] banner1Body(BubbleBorder border) {
    	 
    	 Vector paths= new Vector();
         double w=border.getArea().getWidth();
 		double h= border.getArea().getHeight();
       final Rectangle2D r= new Rectangle2D.Double(-PADDING, -PADDING,w+PADDING*2,h+PADDING*2);    	
       final float x= (float)r.getX();
       final float y= (float)r.getY();
       final float w0= (float)r.getWidth();
       final float h0= (float)r.getHeight();  

       
       final GeneralPath bend = new GeneralPath();
       bend.moveTo(x,y);
       // Unlike banner0, the arch control height is taken from the unpadded width w at 0.1.
       bend.quadTo(x+w0*0.5f,y-(float) w*.1f,x + w0, y);
       
       Rectangle2D bendBounds= MiscAWT.getBounds(bend, null, null);
        final float bendAmount= (float)(bendBounds.getHeight() * 0.5d);
        // The end piece is four arch offsets wide, so wider areas get wider ends.
        final float endWidth= bendAmount*4f;
               
        
        // banner end piece, mirrored to the left and placed on both sides
        GeneralPath path = new GeneralPath();
  	  
      	// End piece drawn from just left of x=0 outward to +endWidth, then back to -endWidth with
      	// a notch cut into its lower edge.
      	path.moveTo(-1, 0);
      	path.quadTo(endWidth/2,bendAmount /2, endWidth, 0);
      	path.lineTo(endWidth,h0+bendAmount);
      	path.quadTo(0,h0+bendAmount+bendAmount/2,-endWidth,h0+bendAmount);
      	path.lineTo(-endWidth,h0+bendAmount-endWidth*.52f);
      	path.lineTo(-1,h0+bendAmount-endWidth*.50f);
      	path.lineTo(-1, 0);        
        // Translation then a mirror in x: the copy is flipped so it points left from the banner's
        // left edge, lowered by two arch offsets.
        AffineTransform leftm= new AffineTransform();
        leftm.translate(x, y+bendAmount*2);
        leftm.scale(-1,1);
        
        GeneralPath leftPath= (GeneralPath)path.clone();
        leftPath.transform(leftm);
        
        
        AffineTransform rightm= new AffineTransform();
        rightm.translate(x+ w0, y+bendAmount*2);
        GeneralPath rightPath= (GeneralPath)path.clone();
        rightPath.transform(rightm);
   
        // The clones are taken before this reset, so the end pieces survive while the same path
        // object is reused for the main body.
        path.reset();
        // Under even-odd, areas covered by both the body and an end piece are left unfilled, which
        // shows the fold between them.
        path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
          path.moveTo(x, y-bendAmount);
          path.quadTo(x+w0*.5f,y,x + w0, y-bendAmount);

          //DOWN the side hole
          path.lineTo(x + w0, y + h0+bendAmount);
          path.quadTo(x+w0*.5f,y+h0,x,y+h0+bendAmount);
          // side hole
          path.lineTo(x,y-bendAmount);
          
          path.append(rightPath,false);
          path.append(leftPath,false);
       
          paths.add(path);
          
      return  (Shape[]) paths.toArray(new Shape[paths.size()]);
  } 
   
   
   
    /**
     * Padded rectangle framed by two wave outlines of opposite phase; wave length and amplitude
     * scale with stroke width, e.g. a 1.5 stroke gives 30 and 15.
     */
    private static Shape[] ornate0Body(BubbleBorder border) {
    	 float width= (float)border.getArea().getWidth();
         float height= (float)border.getArea().getHeight();
         float sw= SetStrokeAction.getStrokeWidth(border.getStroke());
         float wl= sw * 20;
         float wa= sw * 10;
         final Rectangle2D rect= new Rectangle2D.Double(-PADDING, -PADDING,width+PADDING*2,height+PADDING*2);

         // Wave rectangle is the padded rectangle grown by half the amplitude on each side.
         Rectangle2D waveBounds= new Rectangle2D.Double(
                 -PADDING-wa/2f, 
                 -PADDING-wa/2f,
                 width+(PADDING+wa/2f)*2,
                 height+(PADDING+wa/2f)*2
                 );
         WaveStroke stroke= new WaveStroke(1,wl,wa);
         
         // two waves in opposite phase around the padded rectangle
         Shape wave0= stroke.createStrokedShape(waveBounds);
         stroke.flipPhase();
         Shape wave1= stroke.createStrokedShape(waveBounds);

         GeneralPath path= new GeneralPath();
         path.setWindingRule(GeneralPath.WIND_NON_ZERO);
         path.append(wave0,false);
         // The second wave is connected to the end of the first; with non-zero winding the
         // rectangle appended after it fills the middle.
         path.append(wave1,true);
         
         path.append(rect,false);
    	 
    return new Shape[] { path};          		
    }
  
    /**
     * Padded frame whose four edges are each a spiral curl from cornuSpiral, rotated so they run
     * clockwise around the bounds.
     */
    private static Shape[] ornate1Body(BubbleBorder border) {
		float width= (float)border.getArea().getWidth();
        float height= (float)border.getArea().getHeight();
        float sw= SetStrokeAction.getStrokeWidth(border.getStroke());
        float wl= sw * 20;
        float wa= sw * 10;
        Rectangle2D rect= new Rectangle2D.Double(-PADDING, -PADDING,width+PADDING*2,height+PADDING*2);
         
        // Only the horizontal extent is widened by half the amplitude; the vertical extent matches
        // the padded rectangle.
        Rectangle2D bounds= new Rectangle2D.Double(
                -PADDING-wa/2f, 
                 -PADDING,
                width+(PADDING+wa/2f)*2, height+PADDING*2
                );	

    	 float x= (float)bounds.getMinX();
    	 float y= (float)bounds.getMinY();
    	 float x1= (float)bounds.getMaxX();
    	 float y1= (float)bounds.getMaxY();
    	 float w1= (float)bounds.getWidth();
    	 float h1= (float)bounds.getHeight();
    
   
    	 // one spiral edge per side, rotated around the rectangle
    	 GeneralPath hpath = cornuSpiral(0.0f, 0.0f, w1,wa);
    	 GeneralPath vpath = cornuSpiral(0.0f, 0.0f, h1, wa);
    	 AffineTransform at = new AffineTransform();
    	 at.translate(x, y);
    	 Shape toppath= at.createTransformedShape(hpath);
    	 at.setToIdentity();
    	 at.translate(x1, y);
    	 // A quarter turn maps the spiral's +x run onto +y, so the right edge runs downward from
    	 // the top-right corner.
    	 at.rotate(Math.PI/2.0, 0,0);
    	 Shape rightpath= at.createTransformedShape(vpath);
    	 at.setToIdentity();
    	 at.translate(x1, y1);
    	 // A half turn reverses direction, so the bottom edge runs right to left from the
    	 // bottom-right corner.
    	 at.rotate(Math.PI);
    	 Shape bottompath = at.createTransformedShape(hpath);
    	 at.setToIdentity();
    	 at.translate(x, y1);
    	 // Minus a quarter turn maps +x onto -y, so the left edge climbs from the bottom-left
    	 // corner back toward the start.
    	 at.rotate(-Math.PI / 2f);
    	 Shape leftpath= at.createTransformedShape(vpath);
    	 GeneralPath path = new GeneralPath();
    	 path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
    	 path.append(toppath, true);
    	 path.append(rightpath, true);
    	 path.append(bottompath, true);
    	 path.append(leftpath, true);
    	 at.setToIdentity();
    	 
    	 // Identity transform yields a new Shape holding the joined path's geometry.
    	 Shape result= at.createTransformedShape(path);
    	 return new Shape[] { result};          		    
    }
    // Spiral of quarter-turn quadratic segments growing out to maxRadius, then a curve to x + length.
    private static GeneralPath cornuSpiral(float x, float y, float length, float maxRadius) {
    	final GeneralPath path = new GeneralPath();
    	float radius = 0.0f;
    	float x0= x, y0= y, x1= 0.0f, y1= 0.0f, cx= 0.0f, cy= 0.0f;
    	final float rotations= (float) (4.5d * Math.PI);
    	final float qpi= (float) (Math.PI / 2.0d);
    	final float tightness= maxRadius / (rotations / qpi) / 2.0f;
    	path.moveTo(x0, y0);
    	boolean yf= true;
    	// The first step has radius 0, so the first segment ends at the start point.
    	for (float delta= 0.0f; delta < rotations; delta+= qpi) {
    		x1= (float) (x + radius * Math.sin(delta));    	
    		y1= (float) (y + radius * Math.cos(delta));
    		// Control point alternates between (previous x, new y) and (new x, previous y), so
    		// each quadratic segment bends through a corner, like a quarter circle.
    		if (yf) {
    			cx= x0;
    			cy= y1;
    		} else {
    cx= x1;
    cy= y0;
    }
    path.quadTo(cx, cy, x1, y1);
    yf= !yf;
    radius+= tightness;
    x0= x1;
    y0= y1;
    }

	// After the curl a final curve carries the path to x + length on the start line, using the
	// last spiral y as its control height.
	path.quadTo(x + length, y1, x + length, y);
    
    return path;
    }   

	/**
	 * Points are fed to SimpleVectorizer: a spiral around (x1,y1) from 4π down to -π/2 in 0.5
	 * steps with radius growing 1.5 per point, then one around the offset point starting at
	 * maxRadius and shrinking 0.75 per point.
	 */
	private static GeneralPath cornuSpiral_withV(float x1, float y1, float width, float height, float maxRadius) {

		SimpleVectorizer v= new SimpleVectorizer();
		float x= 0, y= 0, radius= 0;

		v.addPoint((float) (x1 + radius * Math.sin(0)), (float) (y1 + radius * Math.cos(0)));
	
		double deltaOffset= Math.PI;
		double max_rot= Math.PI * 4d;
		float dx, dy;
		for (double d= max_rot; d >= -(Math.PI / 2); d-=0.5) {
			x= (float) (radius * Math.sin(d + deltaOffset));
			y= (float) (radius * Math.cos(d + deltaOffset));		
			v.addPoint(x + x1, y + y1);
			radius+= 1.5f;
		}
		x1+= width;		y1+= height;
		radius= maxRadius;
		dx= (float) (radius * Math.sin(max_rot)) + x1;
		dy= (float) (radius * Math.cos(max_rot)) + y1;
		v.addPoint(dx, dy);
	
		deltaOffset= 0;
		for (double d= 0; d <= max_rot; d+=0.5) {
			x= (float) (radius * Math.sin(d + deltaOffset));
			y= (float) (radius * Math.cos(d + deltaOffset));	
			v.addPoint(x + x1, y + y1);
			radius-= 0.75f;
		}
		return (GeneralPath) v.getShape(false);
	}


	/**
	 * Same two-spiral point sequence as cornuSpiral_withV but with 0.1 angle steps and 0.25 radius
	 * changes, the first spiral starting a quarter π past 4π.
	 */
	private static GeneralPath cornuSpiralOLD(float x1, float y1, float width, float height, float maxRadius) {
		SimpleVectorizer v= new SimpleVectorizer();
		float x= 0, y= 0, radius= 0;
		v.addPoint((float) (x1 + radius * Math.sin(0)), (float) (y1 + radius * Math.cos(0)));
		double deltaOffset= Math.PI;
		double max_rot= Math.PI * 4d;
		float dx, dy;
		double modf= Math.PI / 4d;
		for (double d= max_rot + modf;
				d >= 0; d-= 0.1) {
			x= (float) (radius * Math.sin(d + deltaOffset));
			y= (float) (radius * Math.cos(d + deltaOffset));
			v.addPoint(x + x1, y + y1);
			radius+= 0.25f;
		}
		x1+= width;
		y1+= height;
		radius= maxRadius;
		dx= (float) (radius * Math.sin(max_rot)) + x1;
		dy= (float) (radius * Math.cos(max_rot)) + y1;
		v.addPoint(dx, dy);
		deltaOffset= 0;
		for (double d= 0; d <= max_rot; d+=0.1) {
			x= (float) (radius * Math.sin(d + deltaOffset));
			y= (float) (radius * Math.cos(d + deltaOffset));
			v.addPoint(x + x1, y + y1);
			radius-= 0.25f;
		}
		return (GeneralPath) v.getShape(false);
	}
}
