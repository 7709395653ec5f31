/*
 * Declares what a text-bearing object offers: setting or reading its whole Font, changing one font
 * property at a time (name, size, bold, italic, underline, subscript, superscript,
 * strike-through), reading those style flags back, exchanging a Swing AttributeSet, and getting or
 * setting an int alignment.
 */
package com.t4l.text;

import java.awt.Font;

import javax.swing.text.AttributeSet;

public interface HasText {

	public void setFont(Font font);

	public Font getFont();

	public void setFontName(String name);

	public void setFontSize(float size);

	public void setFontBold(boolean bold);

	public void setFontItalic(boolean italic);

	public void setFontUnderline(boolean underline);

	public void setFontSubscript(boolean subscript);

	public void setFontSuperscript(boolean superscript);

	public void setFontStrikeThrough(boolean strikeThrough);

	public boolean isFontUnderline();

	public boolean isFontStrikeThrough();

	public boolean isFontSubscript();

	public boolean isFontSuperscript();

	public void setAttributes(AttributeSet attributes);

	public AttributeSet getAttributes();

	public int getAlignment();

	public void setAlignment(int alignment);

}
