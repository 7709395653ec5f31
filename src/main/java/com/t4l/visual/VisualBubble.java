package com.t4l.visual;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasStroke;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.bubble.BubbleBorder;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The first child of this group is a BubbleBorder that outlines the remaining children.<br>
 * The stroke and background fill methods of this group delegate to that BubbleBorder.<br>
 **/
public class VisualBubble extends AbstractVisualGroup implements BackgroundFillable, HasStroke, Serializable {

// ************ DYNAMIC CONSTANTS *******************************************************************************************
	private static final long serialVersionUID = 1L;
	/***/ static final String BUBBLE_TYPE_KEY = "bubble.type";
	/***/ static final String BUBBLE_ANCHOR_TYPE_KEY = "bubble.anchor.type";
	/***/ static final String BUBBLE_ANCHOR_KEY = "bubble.anchor";

// ************ STATIC CONSTANTS ********************************************************************************************
	
	/** Stored under the bubble.type key */ public static final int BODY_ELLIPSE = 10<<0; 
	/** Stored under the bubble.type key */ public static final int BODY_BUBBLE = 11<<0; 
	/** Stored under the bubble.type key */ public static final int BODY_SPIKE = 12<<0; 
	/** Stored under the bubble.type key */ public static final int BODY_RECTANGLE = 13<<0;
	/** Stored under the bubble.type key */ public static final int BODY_BANNER0 = 14<<0;
	/** Stored under the bubble.type key */ public static final int BODY_BANNER1 = 15<<0;
	/** Stored under the bubble.type key */ public static final int BODY_ORNATE0 = 16<<0;
	/** Stored under the bubble.type key */ public static final int BODY_ORNATE1 = 17<<0;
	/** Stored under the bubble.anchor.type key */ public static final int TAIL_NULL = 20; 
	/** Stored under the bubble.anchor.type key */ public static final int TAIL_STRAIGHT = 21; 
	/** Stored under the bubble.anchor.type key */ public static final int TAIL_CURVED = 22; 
	/** Stored under the bubble.anchor.type key */ public static final int TAIL_BUBBLED = 23; 
	/** Stored under the bubble.anchor.type key */ public static final int TAIL_ARROW = 24; 
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_ELLIPSE_CURVE = 0x0A16;
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_BUBBLE_BUBBLE = 0x0B17;
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_RECT_STRAIGHT = 0x0D15;
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_SPIKE_STRAIGHT = 0x0C15;
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_RECT_ARROW = 0x0D18;
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_BANNER0_NULL = 0x0E14;
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_BANNER1_NULL = 0x0F14;
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_ORNATE0_NULL = 0x1014;
	/** Body in the high byte, tail in the low byte; see setBubble(int) */ public static final int TYPE_ORNATE1_NULL = 0x1114;
	
	
// ********** STATIC METHODS ******************************************************************************

	public static VisualBubble readBubble(StaxDocumentReader docReader, Hashtable resources, FeedbackMonitor pm) {
		Vector members = new Vector();
		//read the children
		try {
		  while(docReader.hasNextEvent()) {
		    // A monitor that reports done is treated as a cancellation as well, both here and
		    // after the bubble is built.
		    if(pm!=null && pm.isCancelled()) throw new UserCancelledException();
		    if(pm!=null && pm.isDone()) throw new UserCancelledException();
		    XMLEvent e = docReader.nextEvent();
		    if(e.isStartElement()) {
		      StartElement se = e.asStartElement();
		      if(se.getName().getLocalPart().equals("child")) {
		        VisualMember m = VisualMember.createVisualMember(docReader, resources, pm);
		        members.add(m);
		      }
		    }
		  }
		} catch(XMLStreamException e) {
		  // A stream error is only printed. The bubble is then built from whatever children were
		  // read up to that point.
		  e.printStackTrace();
		}
	
		// The first "child" element holds the saved border, not content, so it is taken out before
		// the children are handed to createBubble. Its state is copied onto the new bubble's own
		// border. With no child elements, Vector.remove(0) throws ArrayIndexOutOfBoundsException.
		VisualShape bubbleShape = (VisualShape)members.remove(0);
		
		// pick out the keys into a temporary table
		Hashtable table = new Hashtable();
		DocumentNode.loadKeys(docReader, resources, table);
		
		VisualMember[] children = (VisualMember[])members.toArray(new VisualMember[members.size()]);
		VisualBubble bubble = createBubble(children);
		
		((VisualShape)bubble.getChildAt(0)).assign(bubbleShape);
		Enumeration e = table.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			// Keys are applied after the saved border state is assigned. The listener from init()
			// watches the bubble type, anchor type and anchor keys.
			bubble.setValue(key, table.get(key), true);
		}
		
		if(pm!=null && pm.isCancelled()) throw new UserCancelledException();
		if(pm!=null && pm.isDone()) throw new UserCancelledException();
		return bubble;
	
	}
	
	public static VisualBubble readBubble(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		Vector members = new Vector();
		//read the children
		for(int i = 0;i<tag.getTagCount();i++) {
	    if(pm!=null && pm.isCancelled()) throw new UserCancelledException();
	    if(pm!=null && pm.isDone()) throw new UserCancelledException();
	    XMLTag t = tag.getTag(i);
	    // Unlike the streaming reader, this match ignores case, so "Child" or "CHILD" also count
	    // as children.
	    if(t.getName().toLowerCase().equals("child")) {
	      VisualMember m = VisualMember.createVisualMember(t, resources, pm);
	      members.add(m);
	    }
		}
	
		VisualShape bubbleShape = (VisualShape)members.remove(0);
		
		// pick out the keys into a temporary table
		Hashtable table = new Hashtable();
		DocumentNode.loadKeys(tag, resources, table);
		
		VisualMember[] children = (VisualMember[])members.toArray(new VisualMember[members.size()]);
		VisualBubble bubble = createBubble(children);
		
		((VisualShape)bubble.getChildAt(0)).assign(bubbleShape);
		Enumeration e = table.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			bubble.setValue(key, table.get(key), true);
		}
		
		if(pm!=null && pm.isCancelled()) throw new UserCancelledException();
		if(pm!=null && pm.isDone()) throw new UserCancelledException();
		return bubble;
	
	}
	
	
	public static VisualBubble createBubble(VisualMember contents) {
		return createBubble(new VisualMember[] {contents});
	}

	public static VisualBubble createBubble(VisualMember[] contents) {
		// A null array throws NullPointerException, and an empty one throws RuntimeException.
		if(contents==null) throw new NullPointerException();
		if(contents.length==0) throw new RuntimeException();
		boolean allText = true;
		for(int i = 0;i<contents.length;i++) {
			VisualMember m = contents[i];
			// A scroll pane is judged by its first child, the component it scrolls.
			if(m instanceof VisualScrollPane)
				m = (VisualMember)((VisualScrollPane)m).getChildAt(0);
			if(!(m instanceof VisualTextBox) && !(m instanceof VisualHTMLTextBox)) {
				allText = false;
			}
		}
		// A VisualTextBubble is returned only when every member is a plain or HTML text box.
		if(allText)
			return new VisualTextBubble(contents);
		return new VisualBubble(contents);
	}
	
// ********** MEMBER METHODS ******************************************************************************
	static Class memberClass;
	
	protected VisualBubble(VisualMember contents) {
		this(new VisualMember[] {contents});
	}
	
	protected VisualBubble(VisualMember[] contents) {
		// The listener is installed first. The border must be child 0, because getBubbleBorder
		// casts child 0 and every content loop starts at index 1.
		init();
		VisualShape bubble = createDefaultBubble();
		this.add(bubble);
		for(int i = 0;i<contents.length;i++) {
			this.add(contents[i]);
		}
		updateBubbleForContentArea();
	}
	
	private void init() {
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if(BUBBLE_TYPE_KEY.equals(evt.getPropertyName()) || BUBBLE_ANCHOR_KEY.equals(evt.getPropertyName()) || BUBBLE_ANCHOR_TYPE_KEY.equals(evt.getPropertyName())) {
					updateBubbleForContentArea();
				}
			}
		});
	}
	
	
	
	public String getXMLObjectType() {
		return "bubble";
	}

	protected VisualShape createDefaultBubble() {
		// The area is null here; updateBubbleForContentArea sets it from the content bounds.
		return new BubbleBorder((Rectangle2D)null);
	}

	/** To clone a VisualBubble subclass, that subclass must override the cloneNode() method OR it must have one
	 * of the following constructors:<br>
	 * VisualBubble(VisualMember[]) -- thumbs up<br>
	 * VisualBubble(VisualMember) -- thumbs neutral */
	public DocumentNode cloneNode() {
		VisualBubble returnValue = null;
		// Child 0 is the border, so only children from index 1 on are cloned as contents.
		VisualMember[] contents = new VisualMember[this.getChildCount() - 1];
		for(int i = 0;i<contents.length;i++) {
			contents[i] = (VisualMember)getChildAt(i + 1).cloneNode();
		}
		try {
			Constructor[] constructors = this.getClass().getDeclaredConstructors();
			for(int i = 0;returnValue==null && i<constructors.length;i++) {
				Class[] parameters = constructors[i].getParameterTypes();
				// newInstance receives the cloned children as its argument list, so a
				// one-VisualMember constructor only fits when there is exactly one content child.
				if(contents.length==1 && parameters.length==1 && parameters[0]==(memberClass==null ? (memberClass=classForName("com.t4l.visual.VisualMember")) : memberClass)) {
					constructors[i].setAccessible(true);
					// the cloned children are passed as the argument list
					returnValue = (VisualBubble)constructors[i].newInstance((Object[])contents);
				}
			}
			for(int i = 0;returnValue==null && i<constructors.length;i++) {
				Class[] parameters = constructors[i].getParameterTypes();
				// contents.getClass() is VisualMember[].class, so this matches a constructor
				// taking the whole array.
				if(parameters.length==1 && parameters[0]==contents.getClass()) {
					constructors[i].setAccessible(true);
					returnValue = (VisualBubble)constructors[i].newInstance(new Object[] {contents});
				}
			}
		} catch(Throwable t) {
			// Any reflection failure is logged, and no later constructor is tried after it. If no
			// instance was made, the exception below is thrown.
			ErrorManager.println(t);
		}
		if(returnValue==null) throw new TechnicalException("this class (" + this.getClass().getName() + ") does not override cloneNode(), or use the super constructors.");
		// The constructor gave the copy a default border. The source border's state is assigned
		// over it after the key values are copied.
		returnValue.assignValues(this, true);
		((BubbleBorder)returnValue.getChildAt(0)).assign(getChildAt(0));
		return returnValue;
	}
	
	public int getBubbleType() {
		Number n = (Number)getValue(BUBBLE_TYPE_KEY);
		// An unset type reads as BODY_ELLIPSE, and an unset anchor type as TAIL_CURVED below.
		if(n==null)
			return BODY_ELLIPSE;
		return n.intValue();
	}

	public int getAnchorType() {
		Number n = (Number)getValue(BUBBLE_ANCHOR_TYPE_KEY);
		if(n==null)
			return TAIL_CURVED;
		return n.intValue();
	}
	
	/** @param type one of the TYPE_X constants: the body type in the high byte, the tail type in the low byte. */
	public void setBubble(int type) {
		// For example, TYPE_RECT_ARROW 0x0D18 splits into body 0x0D = 13 = BODY_RECTANGLE and tail
		// 0x18 = 24 = TAIL_ARROW.
		setBubble((type>>8)&0xff, type&0xff);
	}
	
	public void setBubble(int body, int anchor) {
		setValue(BUBBLE_TYPE_KEY, new Integer(body));
		setValue(BUBBLE_ANCHOR_TYPE_KEY, new Integer(anchor));
	}

	public BubbleBorder getBubbleBorder() {
		return (BubbleBorder)getChildAt(0);
	}
	
	protected boolean includeEmptyLinks() {
		return false;
	}

	private Rectangle2D getContentArea() {
		Rectangle2D contentArea = null;
		// Index 0 is the border, which must not widen the area it outlines. With no content
		// children the result is null.
		for(int i = 1;i<getChildCount();i++) {
			VisualMember member = (VisualMember)getChildAt(i);
			Rectangle2D memberBounds = member.getBounds();
			if(contentArea==null)
				contentArea = memberBounds;
			else
				contentArea.add(memberBounds);
		}
		return contentArea;
	}
	
	private void updateBubbleForContentArea() {
		BubbleBorder bubble = getBubbleBorder();
		Rectangle2D contentArea = getContentArea();
		
		// The border takes its body, tail, area and tail point first; updateBorder then rebuilds
		// it from them.
		bubble.setBodyType(getBubbleType());
		bubble.setTailType(getAnchorType());
		bubble.setArea(contentArea);
		bubble.setTailPoint(getBubbleAnchor());
		bubble.updateBorder();
		setDirty(true);
		clearCachedShapes(true);
		recalculateOutline();
	}
	
	public Point2D getBubbleAnchor() {
		Point2D p = (Point2D)getValue(BUBBLE_ANCHOR_KEY);
		if(p!=null) {
			// A copy is returned, so callers may move it without changing the stored anchor.
			return (Point2D)p.clone();
		}
		Rectangle2D r = getUntransformedBounds();
		// The default tail point sits at 90% of the width and 10% of the height below the top,
		// past the bottom edge. For example, bounds (0,0,100,50) give (90,55). It is stored so
		// later calls return the same point.
		p = new Point2D.Double(r.getX() + r.getWidth()*0.9, r.getY() + r.getHeight()*1.1);
		setBubbleAnchor(p);
		return (Point2D)p.clone();
	}
	
	public synchronized void translateMember(double dx, double dy) {
		super.translateMember(dx, dy);
		Point2D p = getBubbleAnchor();
		// The anchor moves by the same delta, so the tail keeps its position relative to the
		// bubble.
		p.setLocation(p.getX() + dx, p.getY() + dy);
		setBubbleAnchor(p);
	}
	
	public void setBubbleAnchor(Point2D p) {
		setValue(BUBBLE_ANCHOR_KEY, (Point2D)p.clone());
	}

	
	/**
	 * Gets the background fill of this VisualShape.
	 * @return the background fill of this VisualShape.
	 * @see #setBackgroundFill
	 */
	public Color getBackgroundFill() {
	  VisualShape s = getBubbleBorder();
	  if(s!=null) {
	    return (Color)s.getFill();
	  } else {
	    return Color.white;
	  }
	}
	/**
	 * Returns whether the background fill of this VisualShape is active.
	 * @return true if the background fill of this VisualShape is active.
	 * @see #setBackgroundFillActive
	 * @see #setBackgroundFill
	 * @see #getBackgroundFill
	 */
	public boolean isBackgroundFillActive() {
	  VisualShape s = getBubbleBorder();
	  if(s!=null) {
	    return s.isFillActive();
	  } else {
	    return false;
	  }
	}
	/**
	 * Sets the background fill of this VisualShape.
	 * @param paint - the background fill for this VisualShape.
	 * @see #getBackgroundFill
	 */
	public void setBackgroundFill(Color paint) {
	  VisualShape s = getBubbleBorder();
	  if(s!=null) {
	    s.setFill(paint);
	  }
	}
	/**
	 * Sets the background fill state of this VisualShape.
	 * @param active - if true then this the background fill of this VisualShape is active, otherwise it is not.
	 * @see #setBackgroundFillActive
	 * @see #getBackgroundFill
	 */
	public void setBackgroundFillActive(boolean active) {
	  VisualShape s = getBubbleBorder();
	  if(s!=null) {
	    s.setFillActive(active);
	  }
	}

	public void setUntransformedBounds(Rectangle2D rect) {
		Rectangle2D orig = this.getUntransformedBounds();
		// The anchor and every content child are mapped from the old bounds to the new ones. The
		// border is not mapped; it is rebuilt from the new content area.
		RectangularTransform transform = new RectangularTransform(orig, rect);
		setBubbleAnchor(transform.transform(getBubbleAnchor()));
		for(int i = 1;i<getChildCount();i++) {
			VisualMember m = (VisualMember)getChildAt(i);
			m.setBounds(transform.transform(m.getBounds()));
		}
		this.clearCachedShapes(true);
		updateBubbleForContentArea();
	}
	
	/**
	 * Gets the shape outline type for this VisualShape.
	 * @return the value of the current shape outline type for this VisualShape.
	 * @see #setStroke
	 */
	public Stroke getStroke() {
		BubbleBorder border = getBubbleBorder();
		return border.getStroke();
	}
	
	/**
	 * Gets the shape outline paint for this VisualShape.
	 * @return the value of the current shape outline paint for this VisualShape.
	 * @see #setStrokePaint(Paint)
	 */
	public Paint getStrokePaint() {
		BubbleBorder border = getBubbleBorder();
		return border.getStrokePaint();
	}
	
	
	/**
	 * Gets the shape outline that should be drawn when the shape outline is drawn.
	 * @return the shape outline that should be drawn when the shape outline is drawn.
	 */
	public Shape getStrokedShape() {
		BubbleBorder border = getBubbleBorder();
		return border.getStrokedShape();
	}
	
	/**
	 * Tells whether the shape outline is currently active.
	 * @return true if the shape outline is currently active; false otherwise.
	 * @see #setStrokeActive(boolean)
	 */
	public boolean isStrokeActive() {
		BubbleBorder border = getBubbleBorder();
		return border.isStrokeActive();
	}
	
	/**
	 * Sets the shape outline of this VisualShape.
	 * @param stroke The new shape outline for this VisualShape.
	 * @see #getStrokedShape
	 */
	public void setStroke(Stroke stroke) {
		BubbleBorder border = getBubbleBorder();
		border.setStroke(stroke);
	}
	
	/**
	 * Sets the active state of the outline of this VisualShape.
	 * @param b If true, then the outline of this VisualShape is set to active, otherwise the outline of this VisualShape is
	 * 			not active.
	 * @see #isStrokeActive()
	 */
	public void setStrokeActive(boolean b) {
		BubbleBorder border = getBubbleBorder();
		border.setStrokeActive(b);
	}
	
	/**
	 * Sets the color that will be used to draw the shape outline.
	 * @param paint the outline paint.
	 * @see #setStrokeActive(boolean)
	 * @see #isStrokeActive()
	 */
	
	public void setStrokePaint(Paint paint) {
		BubbleBorder border = getBubbleBorder();
		border.setStrokePaint(paint);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The property listener is not serialized, so it is installed again on deserialization.
		// writeObject writes no fields of its own.
		init();
	}
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			// A missing class becomes an Error that keeps the ClassNotFoundException as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
	
}
