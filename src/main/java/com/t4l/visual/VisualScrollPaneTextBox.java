/*
 * Pane that holds one VisualTextBox as child 0 and forwards nearly all text, font, alignment,
 * fill, attribute and selection-state calls to it. Background fill is the exception: it is stored
 * on the pane and on the child so both stay in step. Both constructors copy the child's background
 * settings into the pane. Deselecting the pane also ends editing and clears the text selection in
 * the child, unless the child itself is still selected.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.text.HasAttributedString;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.text.AttributedString;

import javax.swing.text.AttributeSet;

/**
 * A VisualTextBox which is scrollable, such that the entire contents of the text box is not displayed.
 * 
 * If there aren't any specific constructors/methods for the operation you want to perform, chances are that the
 * implementation is in the <i>child</i> VisualTextBox.
 *
 */
public class VisualScrollPaneTextBox extends VisualScrollPane implements Fillable, BackgroundFillable, HasAttributedString,
																	     HasText, HasMultipleFills, HasSelectionState 
{
	public static final long serialVersionUID = 3859472769775901905L;
	
	@Override public DocumentNode cloneNode(){ return new VisualScrollPaneTextBox(this); }
	
	public VisualScrollPaneTextBox(VisualScrollPaneTextBox other)
	{
		super(other);
	}
	
	@Override public boolean scalesProportionally(){ return false; }
	
	/**
	 * Copies the child's background fill activity and colour into the pane through the superclass
	 * setters, so the pane's own background starts equal to the text box's.
	 */
	public VisualScrollPaneTextBox(VisualTextBox child, boolean showHorizontal, boolean showVertical, Cancellable cancellable)
	{
		super(child, false, showVertical, cancellable);
		
		super.setBackgroundFillActive(child.isBackgroundFillActive());
		super.setBackgroundFill(child.getBackgroundFill());
	}
	
	/**
	 * Same background copy as the other constructor, for callers that give only the vertical
	 * scrollbar choice.
	 */
	public VisualScrollPaneTextBox(VisualTextBox child, boolean showVertical, Cancellable cancellable)
	{
		super(child, false, showVertical, cancellable);
		
		super.setBackgroundFillActive(child.isBackgroundFillActive());
		super.setBackgroundFill(child.getBackgroundFill());
	}
	
	/**
	 * Each delegating member casts child 0 to VisualTextBox, so any other first child makes these
	 * calls throw ClassCastException.
	 */
	public Paint getFill() 
	{
		return ((VisualTextBox) getChildAt(0)).getFill();
	}

	public void setFill(Paint paint)
	{
		((VisualTextBox) getChildAt(0)).setFill(paint);
	}

	public Object getSelectionState() 
	{
		return ((VisualTextBox) getChildAt(0)).getSelectionState();
	}

	public void setSelectionState(Object state) 
	{
		((VisualTextBox) getChildAt(0)).setSelectionState(state);
	}
	
	/**
	 * Sets the colour on the pane through the superclass and then on the text box, keeping both
	 * backgrounds identical.
	 */
	public void setBackgroundFill(Color paint)
	{
		super.setBackgroundFill(paint);
		((VisualTextBox) getChildAt(0)).setBackgroundFill(paint);
	}
	
	/**
	 * Same two-level update, here for whether the background fill is drawn at all.
	 */
	public void setBackgroundFillActive(boolean active)
	{
		super.setBackgroundFillActive(active);
		((VisualTextBox) getChildAt(0)).setBackgroundFillActive(active);
	}

	public AttributedString getAttributedString()  { return ((VisualTextBox) getChildAt(0)).getAttributedString(); }

	public Font getFont() { return ((VisualTextBox) getChildAt(0)).getFont(); }
	
	public int getAlignment() { return ((VisualTextBox) getChildAt(0)).getAlignment(); }
	
	public void setFont(Font font) { ((VisualTextBox) getChildAt(0)).setFont(font); }
	
	public void setFontBold(boolean bold) { ((VisualTextBox) getChildAt(0)).setFontBold(bold); }

	public void setFontItalic(boolean italic) { ((VisualTextBox) getChildAt(0)).setFontItalic(italic); }
	
	public void setFontStrikeThrough(boolean strikeThrough) { ((VisualTextBox) getChildAt(0)).setFontStrikeThrough(strikeThrough); }

	public void setFontSuperscript(boolean superscript) { ((VisualTextBox) getChildAt(0)).setFontSuperscript(superscript); }
	
	public void setFontSubscript(boolean subscript) { ((VisualTextBox) getChildAt(0)).setFontSubscript(subscript); }
	public boolean isFontStrikeThrough() { return ((VisualTextBox) getChildAt(0)).isFontStrikeThrough(); }
	public boolean isFontSuperscript() { return ((VisualTextBox) getChildAt(0)).isFontSuperscript(); }
	public boolean isFontSubscript() { return ((VisualTextBox) getChildAt(0)).isFontSubscript(); }
	

	public void setAlignment(int alignment) { ((VisualTextBox) getChildAt(0)).setAlignment(alignment); }
	
	public void setFontName(String name) { ((VisualTextBox) getChildAt(0)).setFontName(name); }
	
	public void setFontSize(float size) { ((VisualTextBox) getChildAt(0)).setFontSize(size); }
	
	public boolean isFontUnderline() { return ((VisualTextBox) getChildAt(0)).isFontUnderline(); }

	public void setFontUnderline(boolean underline) { ((VisualTextBox) getChildAt(0)).setFontUnderline(underline); }

	/**
	 * On deselection, if the text box is not itself selected, its editing is turned off and its
	 * selection is reset to -1,-1 before the pane's own state changes. Selecting leaves the child
	 * untouched.
	 */
	@Override public synchronized void setSelected(boolean selected) 
	{
		if (!selected) 
		{
			VisualTextBox t = ((VisualTextBox) getChildAt(0));
			if (!t.isSelected()) 
			{
				t.setEditing(false);
				t.setSelection(-1,-1);
			}
		}
		super.setSelected(selected);		
	}

	public AttributeSet getAttributes() { return ((VisualTextBox) getChildAt(0)).getAttributes(); }

	public void setAttributes(AttributeSet attributes) { ((VisualTextBox) getChildAt(0)).setAttributes(attributes); }

	
}
