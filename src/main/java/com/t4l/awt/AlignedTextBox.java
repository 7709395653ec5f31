package com.t4l.awt;

import com.t4l.OSTricks;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.text.StyleConstants;

/**
 * A text box that can be left-aligned, center-aligned, right-aligned, or justified.
 * This class is not concrete.
 * @see com.t4l.awt.CachedTextBox
 */
public abstract class AlignedTextBox extends CachedTextBox {

// Data members ===================================================================

	protected float hAlignment = 0.5f;
	/**
	 * 0 places the text at the top of the bounds and 1 at the bottom; the default is top.
	 */
	protected float vAlignment = 0.0f;
	/**
	 * 0 adds no extra spacing between lines; the default is none.
	 */
	protected float vJustification = 0.0f;

	/** Default constructor.
	 */
	public AlignedTextBox() {}
	/**
	 * Copies only the four alignment settings. It goes through the setters, so each value is
	 * range-checked, and each setter returns without effect while this box is locked.
	 */
	public AlignedTextBox(AlignedTextBox other) {
		setHorizontalAlignment(other.getHorizontalAlignment());
		setHorizontalJustification(other.getHorizontalJustification());
		setVerticalAlignment(other.getVerticalAlignment());
		setVerticalJustification(other.getVerticalJustification());
	}

// Layouts/Draw ================================================================

		/** Return an array of arrays of floats.  there will be one element in the
		 *	array for every TextLine in the AttributedString.  Each element of the
		 *	returned array is a two-element array containing the (x,y) location for the
		 *	rendered text, positioned according to the alignments of this TextBox.
		 */
	public float[][] getLayoutPositions() {
		// Identity transform with antialiasing and fractional metrics on, so the positions do not
		// depend on any device transform.
		FontRenderContext frc = new FontRenderContext(
			new AffineTransform(),
			true,true);
		// Passes 0 for the selection argument, so positions are computed without the selection.
		return getLayoutPositions(
			getLayouts(frc, (float) insetBounds.getWidth(), (float) insetBounds.getHeight(),0),
			insetBounds,
			hAlignment,
			vAlignment,
			vJustification,
			null);
	}

		/** Return a single shape that can be used to draw the wrapped, aligned text.
		 */
	public Shape getShape() {
		// Lays out against the inset width only, so the outline wraps exactly where drawn text
		// would.
		TextLine[] layouts = getLayouts(
			getFontRenderContext(),
			getAttributedString(),
			(float) (insetBounds.getWidth()),
			1);
		float[][] positions = getLayoutPositions(
			layouts,
			insetBounds,
			getHorizontalAlignment(),
			getVerticalAlignment(),
			getVerticalJustification(),
			null);
		AffineTransform at = new AffineTransform();
		// Each line is appended with connect=false, so line outlines stay separate subpaths.
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		// The baseline is the line's y plus its ascent, plus its leading for every line but the
		// first. For example, y=10, ascent 12, leading 3 gives a first baseline of 22, and a
		// second line at y=25 has its baseline at 40.
		for (int i=0; i<layouts.length; i++) {
			float leading = 0;
			if (i!=0) {
				leading = layouts[i].getLeading();
			}
			at.setToTranslation(
				positions[i][0],
				positions[i][1]+layouts[i].getAscent()+leading);
			Shape shapei = layouts[i].getOutline(at);
			gp.append(shapei,false);
		}
		return gp;
	}

// Alignment ==========================================================================


		/** Set the alignment according to one of the static character flags defined in
		 *	the StyleConstants class:  StyleConstants.ALIGN_CENTER,
		 *	StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_RIGHT,
		 *	StyleConstants.ALIGN_JUSTIFIED.
		 */
	public boolean setAlignment(int alignment) {
		synchronized(lock) {
			if (locked) {
				return false;
				}
			if (justification!=0.0f
			|| (alignment!=StyleConstants.ALIGN_CENTER
				&& alignment!=StyleConstants.ALIGN_LEFT
				&& alignment!=StyleConstants.ALIGN_RIGHT)) {
				clearCache();
				}
			// The cache is cleared before any check, so it is cleared even when the call returns
			// false because nothing changed.
			clearCache();
			// Each branch returns false when the box is already in the requested state, within
			// 0.001, and true after changing it.
			if (alignment==StyleConstants.ALIGN_CENTER) {
				if (Math.abs(hAlignment-0.5f)<0.001
					&& justification<0.001) {
					return false;
					}
				setHorizontalAlignment(0.5f);
				setHorizontalJustification(0.0f);
				return true;
				}
			else if (alignment==StyleConstants.ALIGN_LEFT) {
				if (hAlignment<0.001
					&& justification<0.001) {
					return false;
					}
				setHorizontalAlignment(0.0f);
				setHorizontalJustification(0.0f);
				return true;
				}
			else if (alignment==StyleConstants.ALIGN_RIGHT) {
				if (hAlignment>0.999
					&& justification<0.001) {
					return false;
					}
				setHorizontalAlignment(1.0f);
				setHorizontalJustification(0.0f);
				return true;
				}
			else if (alignment==StyleConstants.ALIGN_JUSTIFIED) {
				// Justified ignores the current horizontal alignment and resets it to 0.
				if (justification>0.999) {
					return false;
					}
				setHorizontalAlignment(0.0f);
				setHorizontalJustification(1.0f);
				return true;
				}
			else {
				// Any other constant throws, and by this point the cache has already been cleared.
				throw new IllegalArgumentException(
					"Illegal attempt to set the alignment to "+alignment+".  "
					+"The alignment should be StyleContants.ALIGN_CENTER ("
					+StyleConstants.ALIGN_CENTER+"), StyleConstants.ALIGN_LEFT ("
					+StyleConstants.ALIGN_LEFT+"), StyleConstants.ALIGN_RIGHT ("
					+StyleConstants.ALIGN_RIGHT+"), or StyleConstants.ALIGN_JUSTIFIED ("
					+StyleConstants.ALIGN_JUSTIFIED+").");
				}
			}
		}

		/** Return an integer representing this object's alignment (as defined in the
		 *	StyleConstants class) if it can be expressed in terms of
		 *	StyleConstants.ALIGN_CENTER, StyleConstants.ALIGN_LEFT,
		 *	StyleConstants.ALIGN_RIGHT, and StyleConstants.ALIGN_JUSTIFIED.
		 */
	public int getAlignment()
	throws		IllegalStateException {
		synchronized(lock) {
			// Only a justification of exactly 1 counts as justified; any other nonzero value
			// throws.
			if (justification==1.0) {
				return StyleConstants.ALIGN_JUSTIFIED;
				}
			else if (justification!=0.0f) { 
				throw new IllegalStateException(
					"This text box's alignment cannot be expressed in terms "
					+"of \"center\", \"left\", \"right\" or \"justified\".  "
					+"It is only partially justified.");
				}
			// The bands here are 0.1 wide, much wider than the 0.001 used by setAlignment. For
			// example, 0.05 reads as left, 0.55 as center, and 0.3 throws as between left and
			// center.
			if (Math.abs(hAlignment - 0.0f)<0.1) {
				return StyleConstants.ALIGN_LEFT;
				}
			else if (Math.abs(hAlignment - 0.5)<0.1) {
				return StyleConstants.ALIGN_CENTER;
				}
			else if (Math.abs(hAlignment - 1.0f)<0.1) {
				return StyleConstants.ALIGN_RIGHT;
				}
			else if (hAlignment<0.5) {
				throw new IllegalStateException(
					"This text box's alignment cannot be expressed in terms "
					+"of \"center\", \"left\", \"right\" or \"justified\".  "
					+"It is between a left and center alignment.");
				}
			else {
				throw new IllegalStateException(
					"This text box's alignment cannot be expressed in terms "
					+"of \"center\", \"left\", \"right\" or \"justified\".  "
					+"It is between a center and right alignment.");
				}
			}
		}

		/** Return the horizontal alignment, a fractional number between 0 and 1, where
		 *	0 represents left alignment and 1 represents right alignment.
		 */
	public float getHorizontalAlignment() {
		synchronized(lock) {
			return hAlignment;
			}
		}

		/** Set the horizontal alignment of the text.  0 means fully left-aligned and
		 *	1 means fully right-aligned.  Fractional values (between 0 and 1) mean a
		 *	position between these two extremes.
		 *
		 *	@exception IllegalArgumentException The specified alignment was not between
		 *		0 and 1, inclusive.
		 */
	public void setHorizontalAlignment(float f) {
		// The lock flag is read before the range check, so a locked box silently ignores even
		// out-of-range values.
		if (locked) {
			return;
			}
		if (f<0 || f>1) {
			throw new IllegalArgumentException(
				"The horizontal alignment of a TextBox must be between 0 (left-aligned) and "
				+"1 (right-aligned).  Illegal call to setHorizontalAlignment("+f+")");
			}
		synchronized(lock) {
			hAlignment=f;
			}
		}

		/** Return the horizontal justification, a fractional number between 0 and 1,
		 *	where 0 represents no justification and 1 represents fully justified text.
		 */
	public float getHorizontalJustification() {
		synchronized(lock) {
			return getJustification();
			}
		}

		/** Set the horizontal justification of this method.  0 means no justification,
		 *	1 means fully justified, and values between 0 and 1 represent the degree
		 *	to which the left and right sides of each line will be set to the same
		 *	lengths.
		 *
		 *	@exception IllegalArgumentException The specified justification was not
		 *		between 0 and 1, inclusive.
		 */
	public void setHorizontalJustification(float f) {
		if (locked) {
			return;
			}
		if (f<0 || f>1) {
			throw new IllegalArgumentException(
				"The horizontal justification of a TextBox must be between 0 (not-justified) "
				+"and 1 (fully-justified).  Illegal call to setHorizontalJustification("+f+")");
			}
		synchronized(lock) {
			setJustification(f);
			}
		}

		/** Return the vertical justification, a value usually between 0 and 1, where 0
		 *	means no spacing between the lines, 1 means the maximum spacing necessary
		 *	to justify the text vertically, and values between 0 and 1 represent
		 *	amounts of vertical justification in between these two extremes.
		 */
	public float getVerticalJustification() {
		synchronized(lock) {
			return vJustification;
			}
		}

		/** Set the vertical justification of the text.  0 means no justification,
		 *	1 means full justification, and values between 0 and 1 represent
		 *	amounts of justification in between these two extremes.
		 *
		 *	@exception IllegalArgumentException The specified justification was not
		 *		between 0 and 1, inclusive.
		 */
	public void setVerticalJustification(float f) {
		if (locked) {
			return;
			}
		if (f<0 || f>1) {
			throw new IllegalArgumentException(
				"The vertical justification of a TextBox must be between 0 (no spacing) "
				+"and 1 (maximum spacing).  "
				+"Illegal call to setVerticalJustification("+f+")");
			}
		synchronized(lock) {
			vJustification=f;
			}
		}

		/** Return the vertical alignment, a number usually between 0 and 1, where 0
		 *	represents a vertical alignment with the top of the bounding rectangle, 1
		 *	represents a vertical alignment with the bottom of the bounding rectangle,
		 *	and values in between represent an interpolation between these two extremes.
		 */
	public float getVerticalAlignment() {
		synchronized(lock) {
			return vAlignment;
			}
		}

		/** Set the vertical alignment of the text.  This can be a value between
		 *	0 (meaning top) and 1 (meaning bottom).
		 *
		 *	@exception IllegalArgumentException The specified alignment was not between
		 *		0 and 1, inclusive.
		 */
	public void setVerticalAlignment(float f) {
		if (locked) {
			return;
			}
		if (f<0 || f>1) {
			throw new IllegalArgumentException(
				"The vertical alignment of a TextBox must be between 0 (top) "
				+ "and 1 (bottom).  "
				+"Illegal call to setVerticalAlignment("+f+")");
			}
		synchronized(lock) {
			vAlignment=f;
			}
		}

// Equality ========================================================================

	public boolean equals(Object obj) {
		// super.equals runs first, so a superclass mismatch wins even when obj is this. The float
		// fields are compared exactly, with no tolerance.
		synchronized(lock) {
			if (!super.equals(obj)) {
				return false;
				}
			if (obj==this) {
				return true;
				}
			if ( ! (obj instanceof AlignedTextBox)) {
				return false;
				}
			AlignedTextBox atb = (AlignedTextBox) obj;
			if (atb.hAlignment!=hAlignment) {
				return false;
				}
			if (atb.vAlignment!=vAlignment) {
				return false;
				}
			if (atb.vJustification!=vJustification) {
				return false;
				}
			return true;
			}
		}

// Layout ==========================================================================

		/** Return the minimum width that is required to show this TextBox's text,
		 *	assuming that the text will not wrap.
		 */
	public float getWidth(Graphics2D g) {
		return getWidth(g.getFontRenderContext());
		}

		/**
		 * Adds one unit, only when OSTricks.usingTigerOrLater is set, and only in
		 * getWidth(FontRenderContext). The overloads that take maxWidth do not add it.
		 */
		float widthAdjustment = (OSTricks.usingTigerOrLater ? 1 : 0);

		/** Return the minimum width that is required to show this TextBox's text,
		 *	assuming that the text will not wrap.
		 */
	public float getWidth(FontRenderContext frc) {
		// A maximum width of Float.MAX_VALUE means no line ever wraps.
		return getWidth(frc,Float.MAX_VALUE)+widthAdjustment;
		}

		/** Return the minimum width that is required to show this TextBox's layout,
		 *	assuming that the text will wrap at the given maximum width value,
		 *	calculated using the given Graphics2D object.
		 */
	public float getWidth(Graphics2D g, float maxWidth) {
		synchronized(lock) {
			return getWidth(g.getFontRenderContext(),maxWidth);
			}
		}

	    /** Return the width of the text box for the purposes of layout.  This
		 *	method performs a text layout internally, and the largest width is
		 *  the largest width of any line.
		 *
		 *  This method may take a great deal of time to complete, especially
		 *  if the maxWidth is sufficiently large.  It is recommended for this
		 *  reason that this method not be called in any non-trivial way.
	     */
	public float getWidth(FontRenderContext frc, float maxWidth) {
		synchronized(lock) {
			// No height limit applies, so every line is laid out and the widest one decides the
			// result.
			TextLine[] layouts = getLayouts(frc,maxWidth,Float.MAX_VALUE,0);
			return getWidth(layouts);
			}
		}

		/** Return an instance of LayoutHitInfo, which can be used for hit detection.
		 */
	public LayoutHitInfo getLayoutHit(Point2D p) {
		return getLayoutHit(
			p,
			hAlignment,
			vAlignment,
			vJustification);
		}

		/** Return the layouts for this TextBox, given the maximum width, the
		 *	maximum height, and whether or not the selection should be encoded
		 *	into the result.
		 */
	protected TextLine[] getLayouts(
	FontRenderContext frc,
	float			  maxWidth,
	float			  maxHeight,
	int				  includeSelection) {
		// Always lays out the current attributed string.
		return getLayouts(
			frc,
			getAttributedString(),
			maxWidth,
			Integer.MAX_VALUE,
			maxHeight,
			includeSelection);
		}

	/** Return the height of the text, if it were laid out in the given
	 *  frc without a width limit.
	 */
	public float getHeight(FontRenderContext frc) {
		synchronized(lock) {
			// Unlike getHeight(frc, maxWidth), no insets are subtracted here.
			TextLine[]	layouts = getLayouts(frc,Float.MAX_VALUE,Float.MAX_VALUE,0);
			return getHeight(layouts);
			}
		}

    /** Return the height of the text box for the purposes of layout, using
     *  the font render context of the given Graphics2D.
	 *
     *  @return the maximum height (vertical dimension) of the given TextBox
     */
	public float getHeight(Graphics2D g) {
		synchronized(lock) {
			return getHeight(g.getFontRenderContext());
			}
		}

		/** Return the height of the TextBox, given the specified maximum width.
		    This quantity is a function of the width, as the text box will not
			practically be laid out on a single line.  (If the text <i>is</i>
			laid out on a single line, this is a special case, as the layout will
			be limited to the width of the box).
		 */
	public float getHeight(Graphics2D g, float maxWidth) {
		synchronized(lock) {
			return getHeight(g.getFontRenderContext(),maxWidth);
			}
		}
				/** Return the height of this TextBox if it's laid out in the specified
				 *	context and using the specified maximum width. */
			public synchronized float getHeight(FontRenderContext frc, float maxWidth) {
				// This holds this object's monitor and then lock; draw takes them in the same
				// order.
				synchronized(lock) {
					// maxWidth is the outer width, so the text insets are removed before layout.
					// For example, 100 with insets of 5 and 5 lays out at 90. A zero or negative
					// remainder returns 0 without any layout.
					maxWidth-=(textInsets.left+textInsets.right);
					if (maxWidth<=0) {
						return 0;
						}
					TextLine[]	layouts = getLayouts(frc,maxWidth,Float.MAX_VALUE,0);
					return getHeight(layouts);
					}
				}
			
// Cursors =========================================================================

	float defaultCursorSize = -1.0f;
	
	/**
	 * Sets the cursor size to use, in absolute size.
	 */
	public void setDefaultCursorSize(float f) {
		// No range check is done here, and the value is not guarded by lock.
		defaultCursorSize = f;
	}
	
	/**
	 * Gets the cursor size used for drawing by default.
	 */
	public float getDefaultCursorSize() {
		return defaultCursorSize;
	}
	
// Draw ============================================================================

	    /** Return the bounding box of the text drawn.
	     */
	public synchronized Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeSelection) {
		synchronized(lock) {
			g.getFontRenderContext();
			// The value passed to super.draw is 2 when the selection is drawn and 1 when it is
			// not.
			int selectionTypeToDraw = 2;
			
			if (!includeSelection) {
				selectionTypeToDraw = 1;
			}
			// Argument order here is hAlignment, vJustification, vAlignment, which differs from
			// getLayoutPositions.
			return super.draw(
				g, 
				getAttributedString(), 
				hAlignment,
				vJustification, 
				vAlignment,
				drawCursor, 
				defaultCursorSize,
				selectionTypeToDraw);
			}
		}

	/** Return the shape representing the position at which this text box
	    would draw the caret, given the specified caret position.  */
	public Shape getCaretShape(int caretPosition) {
		
		// Get the layouts so that we can call the static TextBox method.
		Shape s = TextBox.getCaretShape(
			getLayouts(0),
			(float) insetBounds.getX(),
			(float) insetBounds.getY(),
			(float) insetBounds.getWidth(),
			(float) insetBounds.getHeight(),
			hAlignment,
			vJustification,
			vAlignment,
			caretPosition,
			getAttributedString(),
			defaultCursorSize);
		return s;
	}
	
	/**
	 * No caret is returned when selection1 is -1. Otherwise the caret goes at selection2 if set,
	 * else at selection1; for example, 3 and 7 place it at 7.
	 */
	public Shape getCaretShape() {
		int i;
		i = selection1;
		if (selection1==-1) {
			return null;
			}
		else if (selection2!=-1) {
			i=selection2;
			}
		return getCaretShape(i);
	}

	}
