/*
 * Text field that holds an integer kept within [min, max]. Typed keys are filtered so that only
 * digits go in, arrow keys step the value, and committing the text parses and clamps it into the
 * stored value.
 */
package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.event.KeyEvent;

public class IntegerTextField extends DataTextField {
	
	int min = 0;
	int max = 0;
	int increment = 10;
	
	/**
	 * Gives one extra column on Mac.
	 */
	private static final int offset = OSTricks.usingMac?1:0;
	
	public IntegerTextField(int min, int max) {
		// Width is the longer bound's text plus offset; for example, min -100 and max 50 give 4
		// columns, since "-100" has 4 characters.
		this(Math.max((""+min).length(), (""+max).length()) + offset, min, max);
	}
	public IntegerTextField(int cols, int min, int max) {
		super(cols);
		// Bounds given in reverse order are swapped.
		this.min = Math.min(min, max);
		this.max = Math.max(min, max);
		// The text is set first; setInt then replaces it only when it differs from the clamped
		// value: with min 0, setInt(min) leaves the text alone.
		setText(""+min);
		setInt(min);
		setHorizontalAlignment(RIGHT);
	}
	public void setStepSize(int stepSize) {
		// The sign is dropped, and the arrow keys choose the direction.
		if (stepSize < 0)
			stepSize *= -1;
		increment = stepSize;
	}
	/**
	 * Empty or unparsable text falls back to min; parsed numbers are clamped.
	 */
	private int makeValid() {
		String s = getText();
		if ((s == null) || (s.length() == 0))
			return min;
		try {
			int v = Integer.parseInt(s);
			return makeValid(v);
		}
		catch (NumberFormatException e) { }
		return min;
	}
	private int value;
	public int getInt() {
		return value;
	}
	/**
	 * The stored value is always clamped. With replaceText false the user's text stays as typed
	 * while the value still updates.
	 */
	private void setInt(int v, boolean replaceText) {
		v = makeValid(v);
		if (replaceText && !String.valueOf(v).equals(getText()))
			setText(String.valueOf(v));
		value = v;
	}
	public void setInt(int v) {
		setInt(v, true);
	}
	/**
	 * Keeps only digits and stops at the first '.', dropping everything else, including '-'; for
	 * example, "12a.5" gives 12. No digits, or a number past the int range, gives 0.
	 */
	private int makeValid(String t) {
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < t.length(); index++) {
			char c = t.charAt(index);
			if (Character.isDigit(c)) {
				sb.append(c);
				continue;
			}
			if (c != '.')
				continue;
			if (sb.length() == 0)
				return 0;
			try {
				return Integer.parseInt(sb.toString());
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
		if (sb.length() == 0)
			return 0;
		try {
			return Integer.parseInt(sb.toString());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
	private int makeValid(int v) {
		if (v < min)
			v = min;
		else if (v > max)
			v = max;
		return v;
	}
	protected void commitData(boolean shouldReplaceText) {
		setInt(makeValid(), shouldReplaceText);
	}
	public Object getData() {
		return new Integer(getInt());
	}
	/**
	 * Applies only the lower bound here; the result is written as text and then committed by the
	 * arrow handlers.
	 */
	private void increment(int amount) {
		float t = getInt() + amount;
		t = Math.max(min, t);
		setText(""+(int) t);
	}
	protected void downArrow(KeyEvent e) {
		increment(-increment);
		e.consume();
		commit(true);
	}
	protected void upArrow(KeyEvent e) {
		increment(increment);
		e.consume();
		commit(true);
	}
	protected void keyTyped(KeyEvent e) {
		String ts = getText();
		// Normalizes the selection so that cp1 is at or before cp2.
		int cp1 = Math.min(getSelectionStart(), getSelectionEnd());
		int cp2 = Math.max(getSelectionStart(), getSelectionEnd());
		if (Character.isDigit(e.getKeyChar())) {
			String head = ts.substring(0,cp1);
			String tail = ts.substring(cp2);
			// makeValid drops '-', so a leading minus is put back when the edit falls after it.
			String sign = (cp1 > 0 && ts.startsWith("-")) ? "-" : "";
			// The typed digit replaces the selection; for example, "12" with the caret at the end
			// plus '3' gives "123".
			String ns = sign + makeValid(head + e.getKeyChar() + tail);
			setText(ns);
			// Moves the caret by the change in text length so that it stays just after the typed
			// digit.
			setSelectionStart(cp2+ns.length()-ts.length());
			setSelectionEnd(cp2+ns.length()-ts.length());
		}
		// Every typed key is consumed, so non-digit characters such as '-' never go in by typing.
		e.consume();
	}
}
