/*
 * Builds SimpleTextBoxes from a single font name, size, color and antialias setting.
 */
package com.t4l.awt;

import java.awt.Color;
import java.util.Hashtable;

/** Makes SimpleTextBoxes that share one font and color; with caching, one box per text. */
public class SimpleTextBoxFactory {
	String fontName;
	float size;
	Color color;
	boolean antialias;
	Hashtable cache;

	public SimpleTextBoxFactory(String fontName, float size, Color color, boolean antialias, boolean caching) {
		this.fontName = fontName;
		this.size = size;
		this.color = color;
		this.antialias = antialias;
		// A null cache means caching is off and every call makes a new box.
		if (caching) cache = new Hashtable();
	}

	public SimpleTextBox get(String text) {
		// Null text is never cached, because Hashtable rejects null keys. A cached box is shared,
		// so a change to it shows for every caller of that text.
		SimpleTextBox box = cache == null || text == null ? null : (SimpleTextBox) cache.get(text);
		if (box == null) {
			box = new SimpleTextBox(fontName, size, text, color, antialias);
			if (cache != null && text != null) cache.put(text, box);
		}
		return box;
	}
}
