package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.awt.EfficientArea;
import com.t4l.geom.RectangularTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.welvovo.geom.TransformUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

/**
 * This is the base class for groups that know how to transform themselves.
 */
class VisualTransformableGroup extends VisualGroup
	implements CanTransform
{

	private static final long serialVersionUID = 1L;

	protected VisualTransformableGroup()
	{
		super() ;
	}

	protected VisualTransformableGroup( Object[] objects, StaxDocumentReader docReader,
			Hashtable groupProperties, Hashtable resources )
	{
		super( objects, docReader, groupProperties, resources ) ;
	}

	protected VisualTransformableGroup( Object[] objects, XMLTag tag, Hashtable resources )
	{
		super( objects, tag, resources ) ;
	}

	protected VisualTransformableGroup( VisualGroup group )
	{
		super( group ) ;
	}

	public DocumentNode cloneNode()
	{
		return new VisualTransformableGroup( this ) ;
	}

    public synchronized void transform( AffineTransform t )
    {
	   	// A clip-art group that is not a button keeps the change in its own matrix, and a locked
	   	// one ignores the request. Every other group pushes the transform down into its children.
	   	if ( isButton() == false && isClipArt() )
    	{
			if ( isLocked() )
				return ;
			AffineTransform temp = getTransform() ;
			// preConcatenate makes t act after the existing transform.
			temp.preConcatenate( t ) ;
			// A zero determinant is rejected before anything is stored, so the previous transform
			// stays in place.
			if ( temp.getDeterminant() == 0 )
			{
				System.err.println( getTransform() + "\n" + t + "\n" + temp ) ;
				throw new RuntimeException( "Transforming the current matrix as requested makes a non-invertible transform." ) ;
			}
			setTransform( temp ) ;
			return ;
    	}

		// otherwise the transform is pushed down into the children
		AffineTransform current = getTransform() ;
		// A non-identity own matrix is folded into t and reset to identity. Children then receive
		// the combined transform once, and the group's matrix is not applied on top of it again.
		// A singular result is rejected before the reset, so the own matrix stays in place.
		if ( current.isIdentity() == false )
		{
			current.preConcatenate( t ) ;
			if ( current.getDeterminant() == 0.0 )
				throw new RuntimeException( "Illegal transform." ) ;
			t = current ;
			setTransform( new AffineTransform() ) ;
		}

		AffineTransform applied = getAppliedTransform() ;
		applied.preConcatenate( t ) ;
		// Checked before any child is transformed, so a singular result leaves the children
		// unchanged.
		if ( applied.getDeterminant() == 0.0 )
			throw new RuntimeException( "Illegal transform." ) ;
		setAppliedTransform( applied ) ;
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			((CanTransform) m).transform( t ) ;
		}

		// transform the untransformed outline
		Shape outline =
			(Shape) getValue( "untransformed member outline" ) ;
		// EfficientArea and GeneralPath outlines are transformed in place; any other shape is
		// replaced by a transformed copy, which is stored back below.
		if ( outline instanceof EfficientArea )
			((EfficientArea) outline).transform( t ) ;
		else if ( outline instanceof GeneralPath )
			((GeneralPath) outline).transform( t ) ;
		else
			outline = t.createTransformedShape( outline ) ;

		// make sure all the caches will change to reflect the new bounds
		clearCachedShapes( true ) ;
		clearCachedImage() ;

		// store the new outline
		setValue( "untransformed member outline", outline, true ) ;

		// The clip is moved with the same transform, converted to a GeneralPath first if it is
		// some other shape.
		Shape clip = getClipping() ;
		if ( clip != null )
		{
			GeneralPath path = null ;
			if ( clip instanceof GeneralPath )
				path = (GeneralPath) clip ;
			else
				path = new GeneralPath( clip ) ;
			path.transform( t ) ;
			setClipping( path ) ;
		}
    }

    /**
     * Setting the transform also overwrites the applied transform with the same matrix, discarding
     * what transform() accumulated there.
     */
    public synchronized void setTransform( AffineTransform t )
    {
    	setValue( "transform", t ) ;
		setAppliedTransform( t ) ;
    	clearCachedShapes( false ) ;
    	setDirty( true ) ;
    }

    /**
     * Ungroups the group, then applies the group's
     * transform to the ungrouped members
     * @return A list of the ungrouped members
     */
  	public VisualMember[] ungroup()
  	{
  		VisualMember[] m = super.ungroup() ;
  		for ( int i = 0; i < m.length ; i++ )
  		{
  			((CanTransform) m[i]).transform( getTransform() ) ;
  		}
  		return m ;
  	}
  	
	private static final String APPLIED_TRANSFORM_KEY = "applied transform";
 	/**
 	 * @return The total transform applied to this object.
 	 */
  	public AffineTransform getAppliedTransform()
  	{
		// A copy is returned so callers can concatenate onto it without altering the stored value.
		// Identity is returned when none has been stored.
		AffineTransform t = (AffineTransform) getValue( VisualTransformableGroup.APPLIED_TRANSFORM_KEY ) ;
		if ( t == null )
			return new AffineTransform() ;
		return (AffineTransform) t.clone() ;
  	}

	private void setAppliedTransform( AffineTransform t )
	{
		setValue( VisualTransformableGroup.APPLIED_TRANSFORM_KEY, t ) ;
	}

  	public void setUntransformedBounds( Rectangle2D bounds )
  	{
  		Rectangle2D src = getUntransformedBounds() ;
  		// The resulting transform replaces the current one rather than composing with it.
  		RectangularTransform t = new RectangularTransform( src, bounds ) ;
  		setTransform( t.createAffineTransform() ) ;
  	}

	/**
	 * withTransform chooses whether the transformed or untransformed bounds are mapped onto the
	 * requested rectangle.
	 */
	public void setBounds( Rectangle2D bounds, boolean withTransform )
	{
	    Rectangle2D origBounds ;
	    if ( withTransform )
	         origBounds = (Rectangle2D) getTransformedBounds().clone() ;
	    else
	        origBounds = (Rectangle2D) getUntransformedBounds().clone() ;
	    transform( TransformUtils.createAffineTransform( origBounds, bounds ) ) ;
	}
}
