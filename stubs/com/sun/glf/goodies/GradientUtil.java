/*
 * Part of the small working replacement for the GLF gradient paints: the checks and the
 * interval arithmetic that GradientPaintExt and RadialGradientPaintExt share.
 */
package com.sun.glf.goodies;

import java.awt.Color;

class GradientUtil {
	/** Copies the intervals, scaled so that they sum to 1; there must be one color more. */
	static float[] normalize(float[] intervals, Color[] colors) {
		if (colors == null || intervals == null)
			throw new IllegalArgumentException("null colors or intervals");
		if (colors.length < 2 || colors.length != intervals.length + 1)
			throw new IllegalArgumentException("colors.length must be intervals.length+1, and at least 2");
		float sum = 0;
		for (int i = 0; i < intervals.length; i++) {
			if (intervals[i] <= 0)
				throw new IllegalArgumentException("interval " + i + " is not positive: " + intervals[i]);
			sum += intervals[i];
		}
		float[] r = new float[intervals.length];
		for (int i = 0; i < r.length; i++)
			r[i] = intervals[i] / sum;
		return r;
	}

	/** The position of each color, from 0 to 1. */
	static float[] fractions(float[] intervals) {
		float[] f = new float[intervals.length + 1];
		for (int i = 1; i < f.length; i++)
			f[i] = f[i - 1] + intervals[i - 1];
		f[f.length - 1] = 1f;
		for (int i = f.length - 2; i > 0; i--) {
			if (f[i] >= f[i + 1])
				f[i] = Math.nextDown(f[i + 1]);
		}
		return f;
	}

	static String describe(Color[] colors, float[] intervals) {
		float[] f = fractions(intervals);
		StringBuffer sb = new StringBuffer("stops=");
		for (int i = 0; i < colors.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(f[i]).append(':').append(Integer.toHexString(colors[i].getRGB()));
		}
		return sb.toString();
	}
}
