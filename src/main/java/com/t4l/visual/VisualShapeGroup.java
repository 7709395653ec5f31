/*
 * Group of shape members that sends stroke, stroke-paint, stroke-active and fill-active changes to
 * every child and reads those properties back from its last child. Five flags record whether all
 * children agree on each property. proofVisualShapeProperties derives them from the children after
 * XML loading, or when assigned from something other than a shape group. The copy constructor and
 * assign copy them from another group, and each setter marks its own flag true once it has pushed
 * one value to all children. Cached images are cleared after each change so the group redraws.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Hashtable;

class VisualShapeGroup extends VisualFillableGroup implements HasOptionalFill, HasMultipleStrokes
{
	public static final long serialVersionUID = -345128;
	
	/**
	 * All start false. All five become true together only when a proof finds every child matching,
	 * or one at a time through the matching setter.
	 */
	boolean strokePaintEqual = false;
	boolean strokeEqual = false;
	boolean strokeActiveEqual = false;
	boolean fillActiveEqual = false;
	boolean fillEqual = false;

	protected VisualShapeGroup(Object[] children, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources) 
	{
		super(children, docReader, groupProperties, resources);

		proofVisualShapeProperties();
	}

	protected VisualShapeGroup(Object[] children, XMLTag tag, Hashtable resources) 
	{
		super (children, tag, resources);

		proofVisualShapeProperties();
	}

	protected VisualShapeGroup() {	}
	
	/**
	 * An empty group returns before the reset and keeps its earlier flag values. Otherwise all
	 * flags go false, and become true together only if every child matches the first, by equals,
	 * on both active states, fill, stroke and stroke paint. No child may be a multi-fill or
	 * multi-stroke member, or a nested group with any false flag. For example, three children with
	 * the same fill but one differing stroke leave all five false.
	 */
	private void proofVisualShapeProperties()
	{
		if(getChildCount() == 0)
			return;
		
		strokePaintEqual = false;
		strokeEqual = false;
		strokeActiveEqual = false;
		fillActiveEqual = false;
		fillEqual = false;
		
		VisualMember m = (VisualMember) getChildAt(0);

		// A nested group counts as one value only if all of its own flags are true; otherwise the
		// check stops early with every flag false.
		if(m instanceof VisualShapeGroup)
		{
			//save some iterations if we can
			VisualShapeGroup g = ((VisualShapeGroup)m);
			if(!g.strokePaintEqual || !g.strokeEqual || !g.strokeActiveEqual || !g.fillActiveEqual || !g.fillEqual)
				return;
		}
		else if(m instanceof HasMultipleFills || m instanceof HasMultipleStrokes)
		{
			return;
		}

		// These casts require every child to implement HasStroke, HasOptionalFill and Fillable.
		boolean isStrokeActive = ((HasStroke) m).isStrokeActive();
		boolean isFillActive = ((HasOptionalFill) m).isFillActive();
		Paint fill = ((Fillable) m).getFill();
		Stroke stroke = ((HasStroke) m).getStroke();
		Paint strokePaint = ((HasStroke) m).getStrokePaint();

		for(int i=1; i < getChildCount(); i++)
		{
			m = (VisualMember) getChildAt(i);
			if(((HasStroke) m).isStrokeActive() != isStrokeActive ||
					((HasOptionalFill) m).isFillActive() != isFillActive ||
					!((Fillable) m).getFill().equals(fill))//important equals, not ==
				return;
			else if(!((HasStroke) m).getStroke().equals(stroke))
				return;
			else if(!((HasStroke) m).getStrokePaint().equals(strokePaint))
				return;

			if(m instanceof VisualShapeGroup)
			{
				//save some iterations if we can
				VisualShapeGroup g = ((VisualShapeGroup)m);
				if(!g.strokePaintEqual || !g.strokeEqual || !g.strokeActiveEqual || !g.fillActiveEqual || !g.fillEqual)
					return;
			}
			else if(m instanceof HasMultipleFills || m instanceof HasMultipleStrokes)
			{
				return;
			}
		}
		
		strokePaintEqual = true;
		strokeEqual = true;
		strokeActiveEqual = true;
		fillActiveEqual = true;
		fillEqual = true;
	}
	
	/**
	 * Copy Constructor
	 */
	public VisualShapeGroup(VisualShapeGroup vsg)
	{
		super(vsg);
		
		fillEqual = vsg.fillEqual;
		strokeEqual = vsg.strokeEqual;
		strokePaintEqual = vsg.strokePaintEqual;
		strokeActiveEqual = vsg.strokeActiveEqual;
		fillActiveEqual = vsg.fillActiveEqual;
	}
	
	/**
	 * Copies the flags from another shape group without rechecking its children; any other source
	 * is followed by a fresh proof against this group's children.
	 */
	@Override public void assign(Object other)
	{
		super.assign(other);
		
		if(other instanceof VisualShapeGroup)
		{
			VisualShapeGroup v = (VisualShapeGroup) other;
			
			fillEqual = v.fillEqual;
			strokeEqual = v.strokeEqual;
			strokePaintEqual = v.strokePaintEqual;
			strokeActiveEqual = v.strokeActiveEqual;
			fillActiveEqual = v.fillActiveEqual;
		}
		else
			proofVisualShapeProperties();
	}
	
	@Override public DocumentNode cloneNode(){ return new VisualShapeGroup(this); }

	/**
	 * The getters return the last child's value, which stands for all children when the matching
	 * flag is true.
	 */
	public boolean isFillActive() 
	{
		return ((HasOptionalFill) getChildAt(getChildCount() - 1)).isFillActive();
	}
	
	public void setFillActive(boolean fillActive) 
	{
		for(int i=0; i < getChildCount(); i++)
			((HasOptionalFill) getChildAt(i)).setFillActive(fillActive);
		
		fillActiveEqual = true;//we just set them all to be this
		
		clearCachedImage();
	}

	public Paint getStrokePaint() 
	{
		return ((HasStroke) getChildAt(getChildCount() - 1)).getStrokePaint();
	}

	public Stroke getStroke()
	{
		return ((HasStroke) getChildAt(getChildCount() - 1)).getStroke();
	}

	public boolean isStrokeActive()
	{
		return ((HasStroke) getChildAt(getChildCount() - 1)).isStrokeActive();
	}

	public void setStrokePaint(Paint paint)
	{
		for(int i=0; i < getChildCount(); i++)
			((HasStroke) getChildAt(i)).setStrokePaint(paint);
		
		strokePaintEqual = true;//we just got them to be this
		
		clearCachedImage();
	}

	public void setStroke(Stroke stroke) 
	{
		for(int i=0; i < getChildCount(); i++)
			((HasStroke) getChildAt(i)).setStroke(stroke);
		
		strokeEqual = true;//we just got them to be this
		
		// A new stroke changes stroked geometry, such as the result of getStrokedShape, so cached
		// shapes are cleared as well as the image.
		clearCachedShapes(true);
		clearCachedImage();
	}

	public void setStrokeActive(boolean strokeActive)
	{
		for(int i=0; i < getChildCount(); i++)
			((HasStroke) getChildAt(i)).setStrokeActive(strokeActive);
		
		strokeActiveEqual = true;//we just got them to be this
		
		clearCachedImage();
	}

	public void setFill(Paint paint) 
	{		
		// The superclass applies the fill to the children; only the flag and the image cache are
		// handled here.
		super.setFill(paint);
		
		fillEqual = true;//we just got them to be this
		
		clearCachedImage();
	}
	
	public Shape getStrokedShape() 
	{
		// Strokes the group's untransformed outline with the stroke reported by the last child.
		return getStroke().createStrokedShape(getUntransformedOutline(false));
	}
	
	public ImageFilter[] getImageFilter() 
	{
		// A group without filters of its own uses its root's filters. Otherwise
		// Chromakey.replaceChromaValues is given the root filters and this group's filters, and
		// then this group's array is returned.
		ImageFilter[] filters = super.getImageFilter();
		if(filters == null)
			return getRootImageFilter();
		
		Chromakey.replaceChromaValues(getRootImageFilter(), filters);

		return filters;
	}
}
