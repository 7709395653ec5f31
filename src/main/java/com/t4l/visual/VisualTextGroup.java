/*
 * Lets a group of mixed members be edited as one text, fill and stroke object. Each setter walks
 * the direct children from index 0 upward. It applies the value to every child that implements the
 * matching interface, skips the rest, and then calls clearCachedImage so the group's cached
 * rendering is rebuilt. Each getter walks from the last child down and returns the first match, so
 * the highest-index capable child speaks for the whole group even when the children differ. With
 * no capable child a getter returns null, false or ALIGN_LEFT. For children A (text), B (shape)
 * and C (text), setFont changes A and C, while getFont reports C's font.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A group that passes text, fill and stroke settings on to its children.
 */
class VisualTextGroup extends VisualGroup
	implements Fillable, HasText, HasStroke
{
	public static final long serialVersionUID = -345124L ;

	protected VisualTextGroup( Object[] objects, StaxDocumentReader docReader, Hashtable groupProperties, Hashtable resources )
	{
		super( objects, docReader, groupProperties, resources ) ;
	}

	protected VisualTextGroup( Object[] objects, XMLTag tag, Hashtable resources )
	{
		super( objects, tag, resources ) ;
	}

	protected VisualTextGroup( VisualGroup group )
	{
		super( group ) ;
	}

	protected VisualTextGroup()
	{
		super() ;
	}

	protected VisualTextGroup( VisualTextGroup text )
	{
		super( text ) ;
	}

	public DocumentNode cloneNode()
	{
		// Passing this, whose type is VisualTextGroup, selects the most specific copy constructor,
		// so a clone stays a VisualTextGroup instead of becoming a plain VisualGroup.
		return new VisualTextGroup( this ) ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFont(java.awt.Font)
	 */
	public void setFont( Font font )
	{
		// Only direct children are visited; a nested group receives the call only if it implements
		// HasText itself, and its own code then decides how far the call spreads.
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFont( font ) ;
		}
		// Runs even when no child took the value, so the cache is always dropped.
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#getFont()
	 */
	public Font getFont()
	{
		// Walking backward means the last text child answers; null means the group holds no text
		// child.
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				return((HasText) m).getFont() ;
		}
		return null ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.Fillable#setFill(java.awt.Paint)
	 */
	public void setFill( Paint fill )
	{
		 // The same Paint instance goes to each Fillable child, whether it holds text or a shape.
		 for ( int i = 0 ; i < getChildCount() ; i++ )
		 {
		 	VisualMember m = (VisualMember) getChildAt( i ) ;
		 	if ( m instanceof Fillable )
		 		((Fillable) m).setFill( fill ) ;
		 }
		 clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.Fillable#getFill()
	 */
	public Paint getFill()
	{
		// Only the last Fillable child's fill is reported, so a group with mixed fills shows just
		// one of them.
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof Fillable )
				return ((Fillable) m).getFill() ;
		}
		return null ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFontName(java.lang.String)
	 */
	public void setFontName( String fontName )
	{
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFontName( fontName ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFontSize(float)
	 */
	public void setFontSize( float size )
	{
		// Every text child gets the same size, so earlier size differences between children are
		// lost.
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFontSize( size ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFontBold(boolean)
	 */
	public void setFontBold( boolean bold )
	{
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFontBold( bold ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFontStrikeThrough(boolean)
	 */
	public void setFontStrikeThrough( boolean strikeThrough )
	{
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFontStrikeThrough( strikeThrough ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFontSubscript(boolean)
	 */
	public void setFontSubscript( boolean subscript )
	{
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFontSubscript( subscript ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFontSuperscript(boolean)
	 */
	public void setFontSuperscript( boolean superscript )
	{
		// Superscript and subscript are set separately here; the group itself does not clear one
		// when the other is set.
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFontSuperscript( superscript ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setAlignment(int)
	 */
	public void setAlignment( int alignment )
	{
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setAlignment( alignment ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFontItalic(boolean)
	 */
	public void setFontItalic( boolean italic )
	{
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFontItalic( italic ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setFontUnderline(boolean)
	 */
	public void setFontUnderline( boolean underline )
	{
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setFontUnderline( underline ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#isFontUnderline()
	 */
	public boolean isFontUnderline()
	{
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				return ((HasText) m).isFontUnderline() ;
		}
		// False here means either that no child supports text or that the last text child has no
		// underline; the two cases cannot be told apart.
		return false ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#isFontStrikeThrough()
	 */
	public boolean isFontStrikeThrough()
	{
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				return ((HasText) m).isFontStrikeThrough() ;
		}
		return false ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#isFontSubscript()
	 */
	public boolean isFontSubscript()
	{
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				return ((HasText) m).isFontSubscript() ;
		}
		return false ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#isFontSuperscript()
	 */
	public boolean isFontSuperscript()
	{
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				return ((HasText) m).isFontSuperscript() ;
		}
		return false ;
	}


	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#getAlignment()
	 */
	public int getAlignment()
	{
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				return ((HasText) m).getAlignment() ;
		}
		// With no text child, the group reports left alignment as a neutral default.
		return StyleConstants.ALIGN_LEFT ;

	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#getAttributes()
	 */
	public AttributeSet getAttributes()
	{
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				return ((HasText) m).getAttributes() ;
		}
		return null ;

	}

	/* (non-Javadoc)
	 * @see com.t4l.text.HasText#setAttributes(javax.swing.text.AttributeSet)
	 */
	public void setAttributes( AttributeSet attributes )
	{
		// The same AttributeSet reference goes to each text child; what each child does with it is
		// up to that child.
		for ( int i = 0; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasText )
				((HasText) m).setAttributes( attributes ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.HasStroke#getStroke()
	 */
	public Stroke getStroke()
	{
		// getStroke and getStrokePaint use the same backward scan, so both report the same child.
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasStroke )
				return ((HasStroke) m).getStroke() ;
		}
		return null ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.HasStroke#getStrokePaint()
	 */
	public Paint getStrokePaint()
	{
	 	for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
	 	{
	 		VisualMember m = (VisualMember) getChildAt( i ) ;
	 		if ( m instanceof HasStroke )
	 			return ((HasStroke) m).getStrokePaint() ;
	 	}
	 	return null ;
	}

	/**
	 * @return The Shape this object occupies grown to reflect the stroke.
	 */
	public Shape getStrokedShape()
	{
		// Returns one child's stroked shape, not a union over all stroke-capable children.
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasStroke )
				return ((HasStroke) m).getStrokedShape() ;
		}
		return null ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.HasStroke#isStrokeActive()
	 */
	public boolean isStrokeActive()
	{
		// Reports only the last stroke-capable child's state; earlier children may differ after
		// being edited one by one.
		for ( int i = getChildCount() - 1 ; i >= 0 ; i-- )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasStroke )
				return ((HasStroke) m).isStrokeActive() ;
		}
		return false ;

	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.HasStroke#setStroke(java.awt.Stroke)
	 */
	public void setStroke( Stroke stroke )
	{
		for ( int i = 0 ; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasStroke )
				((HasStroke) m).setStroke( stroke ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.HasStroke#setStrokeActive(boolean)
	 */
	public void setStrokeActive( boolean active )
	{
		// Turning the stroke on or off reaches every HasStroke child, so a group whose children
		// differed ends up uniform.
		for ( int i = 0 ; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasStroke )
				((HasStroke) m).setStrokeActive( active ) ;
		}
		clearCachedImage() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.HasStroke#setStrokePaint(java.awt.Paint)
	 */
	public void setStrokePaint( Paint paint )
	{
		for ( int i = 0 ; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			if ( m instanceof HasStroke )
				((HasStroke) m).setStrokePaint( paint ) ;
		}
		// The cache is cleared last, after every child holds the new paint, so the next render
		// reads the updated values.
		clearCachedImage() ;
	}
}
