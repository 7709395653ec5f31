/*
 * Stores a selected region of an image as a shape value on a member, so operations can act on that
 * region. Each edit (moving, resizing, setting) builds a new shape and stores a copy of it through
 * setShape, which also marks the member dirty. Locked members and members with no shape ignore
 * moves and resizes. Painting draws the outline twice, white solid under black dashes.
 */
package com.t4l.visual;

import com.t4l.awt.MiscAWT;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A selected region of an image, kept as the image's child in the image's own space. Flipping,
 * rotating or replacing then works on the region instead of the whole image.
 */
public class ImageSelection extends VisualMember implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The value key under which the region is stored, and written out with the other values.
	 */
	public static final String SHAPE_KEY = "selection shape";

	public ImageSelection(Shape s) {
		setShape(s);
	}

	public ImageSelection(ImageSelection s) {
		assign(s);
	}

	public String getXMLObjectType() {
		return "image selection";
	}

	public DocumentNode cloneNode() {
		return new ImageSelection(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}

	public void assign(Object obj) {
		assignMember((VisualMember) obj, false);
	}

	public boolean hasShape() {
		return getShape() != null;
	}

	/** The region, or null when nothing is selected. */
	public Shape getShape() {
		return (Shape) getValue(SHAPE_KEY);
	}

	public void setShape(Shape s) {
		// Stored as a new GeneralPath copy, so later edits to the caller's shape don't move the
		// selection.
		setValue(SHAPE_KEY, s == null ? null : new GeneralPath(s));
		setDirty(true);
	}

	public Shape getUntransformedOutline(boolean includeStroke) {
		return getUntransformedOutline(includeStroke, null);
	}

	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		// A given path is reset and refilled, letting callers reuse one object.
		if (dest == null) dest = new GeneralPath();
		else dest.reset();
		// With nothing selected the outline is an empty path, not null.
		if (hasShape()) dest.append(getShape(), false);
		return dest;
	}

	public void setUntransformedBounds(Rectangle2D r) {
		if (!hasShape() || isLocked()) return;
		Rectangle2D old = MiscAWT.getBounds(getShape(), null, null);
		AffineTransform t = new AffineTransform();
		t.translate(r.getX(), r.getY());
		// Maps old bounds onto r: old (10,10,20,40) to r (0,0,40,20) sends corner (30,50) through
		// (20,40), then scale 2 and 0.5, to (40,20). A zero-width or zero-height side keeps scale
		// 1.
		t.scale(old.getWidth() == 0 ? 1 : r.getWidth() / old.getWidth(), old.getHeight() == 0 ? 1 : r.getHeight() / old.getHeight());
		t.translate(-old.getX(), -old.getY());
		setShape(t.createTransformedShape(getShape()));
	}

	public void translateMember(double dx, double dy) {
		if (!hasShape() || isLocked()) return;
		setShape(AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(getShape()));
	}

	/** Outlines the region in alternating dashes. */
	public void paintMember(float tick, Graphics2D g) {
		if (!hasShape()) return;
		// Width 0 draws the thinnest line the device allows, at any zoom.
		g.setStroke(new BasicStroke(0));
		g.setColor(Color.white);
		g.draw(getShape());
		// Four-unit dashes over the solid white line keep the outline visible on light and dark
		// pixels.
		g.setStroke(new BasicStroke(0, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0));
		g.setColor(Color.black);
		g.draw(getShape());
	}
}
