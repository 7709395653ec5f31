package com.t4l.awt;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Arrays;
import java.util.Vector;

/**
 * Builds a palette for a set of images: it counts their colors (5 bits a channel), then splits
 * the colors into as many boxes as the palette may hold (median cut), each box giving the average
 * of its colors.
 */
public class ColorReducer {
	final int[] counts = new int[1 << 15];
	int[] palette = new int[0];

	/** Counts the colors of the visible pixels of the image. */
	public void addImage(BufferedImage bi) {
		int w = bi.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < bi.getHeight(); y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int p = row[x];
				if ((p >>> 24) < 128) continue;
				counts[((p >> 9) & 0x7c00) | ((p >> 6) & 0x3e0) | ((p >> 3) & 0x1f)]++;
			}
		}
	}

	/** Makes the palette of at most that many colors. */
	public void reduceTo(int colors) {
		int used = 0;
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0) used++;
		}
		int[] all = new int[used];
		used = 0;
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0) all[used++] = i;
		}
		Vector boxes = new Vector();
		if (used > 0) boxes.add(all);
		while (boxes.size() < colors) {
			// split the box with the most colors in it along its widest channel
			int best = -1;
			for (int i = 0; i < boxes.size(); i++) {
				int[] b = (int[]) boxes.get(i);
				if (b.length > 1 && (best < 0 || b.length > ((int[]) boxes.get(best)).length)) best = i;
			}
			if (best < 0) break;
			int[] b = (int[]) boxes.remove(best);
			int shift = widestChannel(b);
			Integer[] sorted = new Integer[b.length];
			for (int i = 0; i < b.length; i++) {
				sorted[i] = new Integer(b[i]);
			}
			final int s = shift;
			Arrays.sort(sorted, new java.util.Comparator() {
				public int compare(Object o1, Object o2) {
					return ((((Integer) o1).intValue() >> s) & 31) - ((((Integer) o2).intValue() >> s) & 31);
				}
			});
			int half = b.length / 2;
			int[] b1 = new int[half], b2 = new int[b.length - half];
			for (int i = 0; i < b.length; i++) {
				if (i < half) b1[i] = sorted[i].intValue();
				else b2[i - half] = sorted[i].intValue();
			}
			boxes.add(b1);
			boxes.add(b2);
		}
		palette = new int[boxes.size()];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = average((int[]) boxes.get(i));
		}
	}

	private static int widestChannel(int[] b) {
		int best = 0, bestRange = -1;
		for (int shift = 0; shift <= 10; shift += 5) {
			int min = 31, max = 0;
			for (int i = 0; i < b.length; i++) {
				int v = (b[i] >> shift) & 31;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			if (max - min > bestRange) {
				bestRange = max - min;
				best = shift;
			}
		}
		return best;
	}

	private int average(int[] b) {
		long r = 0, g = 0, bl = 0, n = 0;
		for (int i = 0; i < b.length; i++) {
			long c = counts[b[i]];
			r += c * (((b[i] >> 10) & 31) * 255 / 31);
			g += c * (((b[i] >> 5) & 31) * 255 / 31);
			bl += c * ((b[i] & 31) * 255 / 31);
			n += c;
		}
		return (int) ((r / n) << 16 | (g / n) << 8 | (bl / n));
	}

	/**
	 * The palette; with transparent, one more entry after the colors is the transparent one. A GIF
	 * holds 256 entries at most, so a full palette gives its last color up for it.
	 */
	public IndexColorModel getIndexColorModel(boolean transparent) {
		int colors = Math.min(palette.length, transparent ? 255 : 256);
		int size = Math.max(1, colors + (transparent ? 1 : 0));
		byte[] r = new byte[size], g = new byte[size], b = new byte[size];
		for (int i = 0; i < colors; i++) {
			r[i] = (byte) (palette[i] >> 16);
			g[i] = (byte) (palette[i] >> 8);
			b[i] = (byte) palette[i];
		}
		int bits = 1;
		while ((1 << bits) < size) {
			bits++;
		}
		if (transparent) return new IndexColorModel(bits, size, r, g, b, size - 1);
		return new IndexColorModel(bits, size, r, g, b);
	}
}
