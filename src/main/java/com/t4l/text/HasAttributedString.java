package com.t4l.text;

import java.text.AttributedString;

/**
 * An object whose text, with its formatting, can be had as an AttributedString.
 */
public interface HasAttributedString {
	public AttributedString getAttributedString();
}
