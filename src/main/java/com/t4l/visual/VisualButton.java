/*
 * Draws a button background in one of eight named styles, with one VisualTextBox child that is
 * kept at the button's bounds. The bounds live as a value under BOUNDS, and translate, transform
 * and setUntransformedBounds all change that value. A static listener, registered by init in every
 * constructor and after deserialization, reacts to BOUNDS changes by resizing child 0. Painting
 * looks up the style's shape and fill in two static tables, fills the path, then draws its border.
 */
package com.t4l.visual;

import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.ButtonShape;
import com.obberex.plaf.CapsuleButtonUI;
import com.obberex.plaf.GradientButtonUI;
import com.obberex.plaf.PlasticButtonUI;
import com.obberex.plaf.RecessedButtonUI;
import com.obberex.plaf.RoundRectButtonUI;
import com.obberex.plaf.SimpleButtonFill;
import com.obberex.plaf.SquareButtonUI;
import com.obberex.plaf.TexturedButtonUI;
import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.CanTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.welvovo.geom.TransformUtils;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class VisualButton extends VisualMember implements CanTransform, Serializable {
// ************ STATIC CONSTANTS ******************************************************************************
	public static final String[] styles = new String[] {"Bevel", "Capsule", "Gradient", "Plastic", "Recessed", "RoundRect", "Square", "Textured"};
	
// ************ STATIC VARIABLES ******************************************************************************
	private static final Hashtable shapeTable;
	private static final Hashtable fillTable;
	
	static {
		// Both tables use the exact spellings in styles as keys. A style string missing from
		// shapeTable makes paintBackground throw a NullPointerException; one missing from
		// fillTable fails when the fill is used.
		shapeTable = new Hashtable();
		fillTable = new Hashtable();
		shapeTable.put("Bevel", BevelButtonUI.BEVEL_SHAPE);
		shapeTable.put("Capsule", CapsuleButtonUI.CAPSULE_SHAPE);
		shapeTable.put("Gradient", GradientButtonUI.GRADIENT_SHAPE);
		shapeTable.put("Plastic", PlasticButtonUI.PLASTIC_SHAPE);
		shapeTable.put("Recessed", RecessedButtonUI.RECESSED_SHAPE);
		shapeTable.put("RoundRect", RoundRectButtonUI.ROUNDRECT_SHAPE);
		shapeTable.put("Square", SquareButtonUI.SQUARE_SHAPE);
		shapeTable.put("Textured", TexturedButtonUI.TEXTURED_SHAPE);
		
		fillTable.put("Bevel", BevelButtonUI.BEVEL_FILL);
		fillTable.put("Capsule", CapsuleButtonUI.CAPSULE_FILL);
		fillTable.put("Gradient", GradientButtonUI.GRADIENT_FILL);
		fillTable.put("Plastic", PlasticButtonUI.PLASTIC_FILL);
		fillTable.put("Recessed", RecessedButtonUI.RECESSED_FILL);
		fillTable.put("RoundRect", RoundRectButtonUI.ROUNDRECT_FILL);
		fillTable.put("Square", SquareButtonUI.SQUARE_FILL);
		fillTable.put("Textured", TexturedButtonUI.TEXTURED_FILL);
	}
	
// ************ DYNAMIC CONSTANTS *****************************************************************************
	/** The value must be a String with one of the following values: Bevel, Capsule, Gradient, Plastic, Recessed, RoundRect, Square, Textured */
	public static final String BUTTON_STYLE = "button.style";
	/** Defines the bounds of the button. The text box is kept at these bounds. */
	public static final String BOUNDS = "button.bounds";; 
	
// ********** MEMBER METHODS ******************************************************************************

	/** Constructor. This button contains a single text box. */
	public VisualButton() {
		init();
		VisualTextBox text = new VisualTextBox();
		// The text box is added before BOUNDS is set, so child 0 already exists when the bounds
		// listener looks it up.
		this.add(text);
		setValue(BUTTON_STYLE, "Plastic");
		setValue(BOUNDS, new Rectangle2D.Float(0, 0, 100, 100));
		text.setBounds(getBounds());
	}
	
	/**
	 * Used by cloneNode: init registers the bounds listener, then assign copies the values of b
	 * through assignMember.
	 */
	public VisualButton(VisualButton b) {
		init();
		this.assign(b);
	}

	public VisualButton(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		init();
    // Cancellation is checked both before and after the keys load, and throws
    // UserCancelledException either way.
    if(cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
    loadKeys(docReader, resources);
    if(cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
	}	
	
	public VisualButton(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		init();
    if(cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
    loadKeys(tag, resources);
    if(cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
	}	

	private void init() {
		addPropertyChangeListener(buttonBoundsListener);
	}
	
	public String getXMLObjectType() {
		return "button";
	}

	public void assign(Object obj) {
		VisualButton button = (VisualButton)obj;
		assignMember(button, true);
	}
	
	public Shape getUntransformedOutline(boolean includeStroke) {
		return getUntransformedOutline(includeStroke, new GeneralPath());
	}
	
	/**
	 * Matching ignores case but stores the canonical spelling, e.g. "plastic" stores "Plastic",
	 * which is the exact key paintBackground needs for its table lookups. A name that matches
	 * nothing throws IllegalArgumentException.
	 */
	public void setStyle(String style) {
		String s = null;
		for(int i = 0; i<styles.length; i++) {
			if(styles[i].equalsIgnoreCase(style)) {
				s = styles[i];
			}
		}
		if(s==null)
			throw new IllegalArgumentException("\"" + style + "\" style is not recognized.");
		setValue(BUTTON_STYLE, s);
	}
	
	public String getStyle() {
		return (String)getValue(BUTTON_STYLE);
	}
	
	/**
	 * The outline is only the stored BOUNDS rectangle and includeStroke is not used. dest is reset
	 * first, so a caller can reuse one path.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		Rectangle2D bounds = (Rectangle2D)getValue(BOUNDS);
		dest.reset();
		dest.append(bounds, false);
		return dest;
	}
	
	/**
	 * The shape is built at the origin with size w by h and then moved by (x, y). For example,
	 * x=10, y=20, w=100, h=30 builds the path over 0..100 by 0..30 and moves it to 10..110 by
	 * 20..50. The fill and border paints are computed for that same rectangle.
	 */
	public static void paintBackground(Graphics2D g, int x, int y, int w, int h, String style) {
		if(style==null) throw new NullPointerException("Null style.");
		GeneralPath path = new GeneralPath();
		ButtonShape shape = (ButtonShape)shapeTable.get(style);
		if(shape==null) throw new NullPointerException("null shape for \"" + style + "\"");
		shape.getShape(path, w, h);
		path.transform(AffineTransform.getTranslateInstance(x, y));
		SimpleButtonFill fill = (SimpleButtonFill)fillTable.get(style);
		Paint paint = fill.getNormalFill(new Rectangle(x, y, w, h));
		g.setPaint(paint);
		g.fill(path);
		g.setPaint(fill.getBorder(null, new Rectangle(x, y, w, h)));
		g.draw(path);
	}
	
	public void paintMember(float tick, Graphics2D g) {
		String style = (String)getValue(BUTTON_STYLE);
		Rectangle2D rect2D = (Rectangle2D)getValue(BOUNDS);
		if(rect2D==null) throw new NullPointerException();
		// getBounds rounds out to the smallest integer rectangle that encloses the stored one. For
		// example, (0.5, 0.5, 10, 10) becomes (0, 0, 11, 11).
		Rectangle rect = rect2D.getBounds();
		paintBackground(g, rect.x, rect.y, rect.width, rect.height, style);
	}
	
	public void translateMember(double dx, double dy) {
		Rectangle2D bounds = (Rectangle2D)getValue(BOUNDS);
		// A new rectangle is built rather than mutating the stored value, so setBounds receives a
		// distinct object. For example, dx=5 turns (0, 0, 100, 100) into (5, 0, 100, 100).
		Rectangle2D newBounds = new Rectangle2D.Double(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
		setBounds(newBounds);
	}
	
	/**
	 * One listener instance is shared by every button. It finds its button through the event
	 * source and resizes child 0 to that button's bounds.
	 */
	private static PropertyChangeListener buttonBoundsListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			if(evt.getPropertyName().equals(BOUNDS)) {
				VisualButton button = (VisualButton)evt.getSource();
				VisualTextBox text = (VisualTextBox)button.getChildAt(0);
				text.setBounds(button.getBounds());
			}
		}
	};
	
	public DocumentNode cloneNode() {
		return new VisualButton(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The stored data is restored first, and then init registers the bounds listener on this
		// deserialized instance.
		readObjectData(in);
		init();
	}
	
	public void transform(AffineTransform t) {
		Rectangle2D bounds = (Rectangle2D)getValue(BOUNDS);
		// Maps the bounds through t and stores the result as the new BOUNDS. The TRANSFORM_KEY
		// value is left alone.
		bounds = TransformUtils.transform(t, bounds);
		setValue(BOUNDS, bounds);
	}
	
	public void setTransform(AffineTransform t) {
		// Only stores the transform and marks the member dirty. BOUNDS is not changed here.
		setValue(TRANSFORM_KEY, t);
		setDirty(true);
	}
	
	public void setUntransformedBounds(Rectangle2D bounds) {
		setValue(BOUNDS, bounds);
	}
	
}
