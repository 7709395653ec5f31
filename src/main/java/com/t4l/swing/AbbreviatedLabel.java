package com.t4l.swing;

import javax.swing.JLabel;

/**
 * A label that shows at most a given number of characters: longer text is cut and ends in "...",
 * and the whole text becomes the tooltip.
 */
public class AbbreviatedLabel extends JLabel {
	int maxLength;

	public AbbreviatedLabel(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setText(String s) {
		if (s != null && s.length() > maxLength) {
			setToolTipText(s);
			s = s.substring(0, Math.max(0, maxLength - 3)) + "...";
		} else {
			setToolTipText(null);
		}
		super.setText(s);
	}
}
