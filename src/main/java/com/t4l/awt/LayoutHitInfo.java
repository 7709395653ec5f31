package com.t4l.awt;

import java.awt.font.TextHitInfo;

/** Where a point falls in laid out text: the hit in its line and the index in the whole text. */
public class LayoutHitInfo {
	final TextHitInfo hit;
	final int index;

	LayoutHitInfo(TextHitInfo hit, int index) {
		this.hit = hit;
		this.index = index;
	}

	/** The hit within the line. */
	public TextHitInfo getHit() {
		return hit;
	}

	/** The insertion index in the whole text. */
	public int getIndex() {
		return index;
	}
}
