/*
 * Small working replacement for the Jimi image library's JPGOptions: the JPEG quality, from 0
 * (smallest file) to 100 (best image).
 */
package com.sun.jimi.core.options;

public class JPGOptions {
	int quality = 75;

	public void setQuality(int quality) {
		if (quality < 0 || quality > 100)
			throw new IllegalArgumentException("quality must be 0 to 100: " + quality);
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}
}
