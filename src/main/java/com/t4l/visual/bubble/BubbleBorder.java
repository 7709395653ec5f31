/*
 * Speech-bubble border shape whose settings (area, body type, tail type, tail angle and distance)
 * are stored as keyed values on the VisualShape base. updateBorder rebuilds the outline from them:
 * BubbleBodyFactory supplies body shapes, BubbleTailFactory tail shapes, and their union becomes
 * this node's shape with fill, stroke paint and round stroke ends kept. The area setter and the
 * constructors call updateBorder; the type, angle and distance setters only store values.
 */
package com.t4l.visual.bubble;

import com.t4l.Cancellable;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualShape;
import com.t4l.xml.StaxDocumentReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

public class BubbleBorder extends VisualShape {
	private static final long serialVersionUID = 1L;
	static final String AREA_TYPE_KEY= "basic.border.area";
	static final String BODY_TYPE_KEY= "basic.border.body";
	static final String TAIL_TYPE_KEY= "basic.border.tail";
	
	static final String TAIL_ANGLE_TYPE_KEY= "basic.border.tail.angle";
	static final String TAIL_DISTANCE_TYPE_KEY= "basic.border.tail.distance";

	/**
	 * Scratch points reused by the getters; transient, so after deserialization they are null and
	 * recreated lazily.
	 */
	private transient Point2D _centerPoint= new Point2D.Double();
	private transient Point2D _tailPoint= new Point2D.Double();

	private transient Shape[] bodyShapes;
	private transient Shape[] tailShapes;
	
	/**
	 * Copies the base state, then rebuilds the outline from the copied values.
	 */
	public BubbleBorder(BubbleBorder original) {
		super( original);
		updateBorder();
	}

	/**
	 * setArea already runs updateBorder here, before fill and stroke are set.
	 */
	public BubbleBorder(Rectangle2D area) {
		setArea(area);
		if(null==super.getFill()) {
			setFill(Color.white);
		} else {
			setFill(super.getFill());
		}
		setFillActive(super.isFillActive());
		setStroke(new BasicStroke(1.5f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));

	}
	 public synchronized DocumentNode cloneNode() {
		 return new BubbleBorder(this);
	 }
	public BubbleBorder(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		super(docReader, resources, cancellable);
		updateBorder();
		
	}
	/**
	 * The stored area may be any Shape; its bounding box is returned, or null if unset.
	 */
	public Rectangle2D getArea() {
		Object o= getValue(AREA_TYPE_KEY);
		if (o instanceof Shape) {
			o= ((Shape) o).getBounds2D();
		}		
		return (Rectangle2D) o;
	}
	public void setArea(Rectangle2D value) {
		setValue(AREA_TYPE_KEY, value);
		updateBorder();	
	}
	/**
	 * Packs body type into the high byte and tail type into the low byte: body 3, tail 2 gives
	 * 0x0302 = 770.
	 */
	public void setType(int value) {
		setBodyType((value >> 8) & 0xFF);
		setTailType(value & 0xFF);
	}
	public int getType() {
		return (getBodyType() << 8) | getTailType();
	}

	public int getBodyType() {
		Number n= (Number) getValue(BODY_TYPE_KEY);		
		if (n == null) 
			return VisualBubble.BODY_ELLIPSE;
		return n.intValue();
	}
	
	 /**
	  * Stores the type only; shapes are rebuilt by updateBorder.
	  */
	 public void setBodyType(int value) {
		 if(getBodyType() == value) {
			 return;
		 }
		 setValue(BODY_TYPE_KEY, new Integer(value));	    	
	 }

	
	public int getTailType() {
		Number n= (Number) getValue(TAIL_TYPE_KEY);
		if (n == null) {
			return VisualBubble.TAIL_CURVED;
		}
		return n.intValue();
	}
	public void setTailType(int value) { 
		if(getTailType() == value) {//<-exit if no change
			 return;
		 } 
		 setValue(TAIL_TYPE_KEY, new Integer(value));		
	}

	
	
	/**
	 * An identity transform changes nothing; otherwise cached info is cleared and the node is
	 * marked dirty, while the stored area is left as is.
	 */
	public synchronized void transform(AffineTransform t) {
		 if(t.isIdentity()) {
			 return;
		 }
		 
		 clearCachedInfo();
		 setDirty(true);
	}
	
	 /**
	  * Without an area nothing is built and the current shape stays.
	  */
	 public synchronized void updateBorder() {
		 if(getArea()==null) {
			 return;
		 }
		
		bodyShapes= BubbleBodyFactory.plotBody(this);
		// TAIL_NULL builds no tail shapes.
		if (getTailType() != VisualBubble.TAIL_NULL) {
			tailShapes= BubbleTailFactory.plotTail(this);
		} else {
			tailShapes= null;
		}
    	Area ea = new Area();
    	
    	
    	// Shapes with zero width or height are skipped before the union.
    	for (int i = 0; i < bodyShapes.length; i++) {
    		Rectangle2D b= bodyShapes[i].getBounds2D();
    		if(b.getWidth()>0 && b.getHeight()>0) {
    			ea.add(new Area(bodyShapes[i]));
    		}
    	}

    	if (tailShapes != null) {
    		for (int i = 0; i < tailShapes.length; i++) {
    			Rectangle2D b= tailShapes[i].getBounds2D();
        		if(b.getWidth()>0 && b.getHeight()>0) {
        			ea.add(new Area(tailShapes[i]));
        		}
    		}
    	}    	
    	
    	// keep the current fill and stroke paint across setShape
    	Paint fill=getFill();
    	Paint strokeP= getStrokePaint();
    	
    	// setShape may reset paints, which is why fill and stroke paint are saved beforehand and
    	// restored after.
    	setShape(ea,false);
    	
    	setFill(fill);
    	setStrokePaint(strokeP);
    	
		Stroke ss= getStroke();
    	Stroke os= ss;
    	
		ss= SetStrokeAction.setStrokeJoin(BasicStroke.JOIN_ROUND, ss);		
		ss= SetStrokeAction.setStrokeCap(BasicStroke.CAP_ROUND, ss);
		
		// setStroke runs only if the helpers returned a new stroke.
		if(os != ss) {
			setStroke(ss);
		}
    }	
    
   
   
	
	public double getTailAngle() {
	
		Number n= (Number) getValue(TAIL_ANGLE_TYPE_KEY);
		if (n == null) {
			return Math.PI / 4;
		}
		return n.doubleValue();
	}
	/**
	 * The change check runs on the raw value; normalizing then maps negatives up, e.g. -π/2 to
	 * 3π/2, and values above 2π down, e.g. 5π to π, while exactly 2π is kept.
	 */
	public void setTailAngle(double value) {
	
		double tailAngle= getTailAngle();
		if(tailAngle == value) {
			return;
		}
		tailAngle=value;
		while (tailAngle < 0) {
			tailAngle+= Math.PI * 2;
		}
		if (tailAngle > Math.PI * 2) {
			tailAngle%= Math.PI * 2;
		}
		

		setValue(TAIL_ANGLE_TYPE_KEY, new Double(tailAngle));
	}

	public double getTailDistance() {
		Number n= (Number) getValue(TAIL_DISTANCE_TYPE_KEY);
		if (n == null) {
			return 200f;
		}
		return n.doubleValue();
	}
	public void setTailDistance(double value) {
		double tailDistance= getTailDistance();
		if(tailDistance == value) {
			return;
		}
		setValue(TAIL_DISTANCE_TYPE_KEY, new Double(value));
	}
	/**
	 * Centre in area-local coordinates (half width, half height), written into one reused Point2D
	 * that each call overwrites.
	 */
	public Point2D getCenterPoint() {
		Rectangle2D area= getArea();
		if(_centerPoint == null) {
			_centerPoint= new Point2D.Double();
		}
		_centerPoint.setLocation(area.getWidth() * .5f,area.getHeight() * .5f);
		return _centerPoint;
	
	}
	/**
	 * Tail tip is the local centre plus distance along the angle; defaults π/4 and 200 put it
	 * about 141.4 right and 141.4 down.
	 */
	public Point2D getTailPoint() {
	    Point2D centerPoint= getCenterPoint();
		double tailAngle= getTailAngle();
		double tailDistance= getTailDistance();
		double x= centerPoint.getX()+Math.cos(tailAngle)*tailDistance;	
		double y= centerPoint.getY() + Math.sin(tailAngle) * tailDistance;
		
		if(_tailPoint == null) {
			_tailPoint= new Point2D.Double();
		}
		_tailPoint.setLocation(x,y);
		return _tailPoint;
	}
	/**
	 * Distance and angle are measured from the area's centre in absolute coordinates, unlike
	 * getCenterPoint.
	 */
	public void setTailPoint(Point2D value) {
		Rectangle2D area= getArea();
	    Point2D centerPoint= new Point2D.Double(area.getCenterX(),area.getCenterY());
		setTailDistance(centerPoint.distance(value));
		setTailAngle(Math.atan2(value.getY() - centerPoint.getY(), value.getX() - centerPoint.getX()));
		
	}
}
