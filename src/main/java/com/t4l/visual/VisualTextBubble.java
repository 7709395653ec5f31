/*
 * Presents a bubble around a single content member as if the bubble were that member's text. Each
 * HasText and Fillable call goes to the text-capable child that getHasText finds. That child is
 * looked up again on every call, starting after child 0 and looking one level into a
 * VisualScrollPane; if no child matches, the call ends in a NullPointerException.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.text.HasText;

import java.awt.Font;
import java.awt.Paint;

import javax.swing.text.AttributeSet;

/**
 * The text-based subclass of bubble.
 */
class VisualTextBubble 
	extends VisualBubble
	implements HasText, HasMultipleFills, Fillable
{

	private static final long serialVersionUID = 1L;

	protected VisualTextBubble( VisualMember contents )
	{
		super( contents ) ;
	}

	protected VisualTextBubble( VisualMember[] contents )
	{
		// The size check runs after the superclass constructor, and each member's class is printed
		// to standard error before it.
		super( contents ) ;
		for ( int i = 0; i < contents.length ; i++ )
			System.err.println( "contents[" + i + "].getClass() = " + contents[i].getClass() ) ;

			// This test runs once, after the loop, and rejects any array holding two or more
			// members.
			if ( contents.length > 1 )
				throw new IllegalArgumentException( "this group should only contain 1 member" ) ;
	}


	private HasText getHasText()
	{
		// The scan starts at index 1, so child 0 is never consulted; the first matching child in
		// index order wins.
		for ( int i = 1; i < getChildCount() ; i++ )
		{
			VisualMember m = (VisualMember) getChildAt( i ) ;
			// Only the scroll pane's first child is examined, and only one level deep.
			if ( m instanceof VisualScrollPane )
				m = (VisualMember) ((VisualScrollPane) m).getChildAt( 0 ) ;
			if ( m instanceof HasText )
				return (HasText) m ;
		}
		throw new NullPointerException() ;
	}

	// HasText Implementation
	public int getAlignment()
	{
		return getHasText().getAlignment() ;
	}

	public AttributeSet getAttributes()
	{
		return getHasText().getAttributes() ;
	}

	public Font getFont()
	{
	 	return getHasText().getFont() ;
	}

	public boolean isFontStrikeThrough()
	{
		return getHasText().isFontStrikeThrough() ;
	}

	public boolean isFontSubscript()
	{
		return getHasText().isFontSubscript() ;
	}

	public boolean isFontSuperscript()
	{
		return getHasText().isFontSuperscript() ;
	}

	public boolean isFontUnderline()
	{
		return getHasText().isFontUnderline() ;
	}

	public void setAlignment( int alignment )
	{
		getHasText().setAlignment( alignment ) ;
	}

	public void setAttributes( AttributeSet set )
	{
		getHasText().setAttributes( set ) ;
	}

	public void setFont( Font font )
	{
		getHasText().setFont( font ) ;
	}

	public void setFontBold( boolean bold )
	{
		getHasText().setFontBold( bold ) ;
	}

	public void setFontItalic( boolean italic )
	{
		getHasText().setFontItalic( italic ) ;
	}

	public void setFontName( String fontName )
	{
		getHasText().setFontName( fontName ) ;
	}

	public void setFontSize( float size )
	{
		getHasText().setFontSize( size ) ;
	}

	public void setFontStrikeThrough( boolean strikeThrough )
	{
		getHasText().setFontStrikeThrough( strikeThrough ) ;
	}

	public void setFontSubscript( boolean subscript )
	{
		getHasText().setFontSubscript( subscript ) ;
	}

	public void setFontSuperscript( boolean superscript )
	{
		getHasText().setFontSuperscript( superscript ) ;
	}

	public void setFontUnderline( boolean underline )
	{
		getHasText().setFontUnderline( underline ) ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.Fillable#getFill()
	 */
	public Paint getFill()
	{
		// The text child must also implement Fillable, or the cast throws ClassCastException; the
		// same holds for setFill.
		return ((Fillable) getHasText()).getFill() ;
	}

	/* (non-Javadoc)
	 * @see com.t4l.awt.Fillable#setFill(java.awt.Paint)
	 */
	public void setFill( Paint fill )
	{
		((Fillable) getHasText()).setFill( fill ) ;
	}
}
