/*
 * Strokes a path as a sine wave. createStrokedShape flattens the path, walks each segment in short
 * steps and pushes every step sideways along the segment's normal by the wave's height at the
 * distance travelled so far. It then strokes that wavy line with a BasicStroke of the given width,
 * cap and join. The distance restarts at each move-to, and flipPhase negates the offset.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/** A line that swings from side to side along the path, as a sine wave. */
public class WaveStroke extends StyledStroke {
	private static final long serialVersionUID = 1L;

	float waveLength, waveAmplitude;
	/** Whether the wave starts by swinging to the other side. */
	boolean flipped;
	int endCap, lineJoin;

	public WaveStroke(float width, float waveLength, float waveAmplitude, int endCap, int lineJoin) {
		super(width);
		this.waveLength = waveLength;
		this.waveAmplitude = waveAmplitude;
		this.endCap = endCap;
		this.lineJoin = lineJoin;
	}

	public WaveStroke(float width, float waveLength, float waveAmplitude) {
		this(width, waveLength, waveAmplitude, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	}

	/** The wave is 4 widths long and 1 width high, at least 8 by 2. */
	public WaveStroke(float width, int endCap, int lineJoin) {
		// For example, width 1 gives a wave 8 long and 2 high, and width 3 gives one 12 by 3.
		this(width, Math.max(8f, 4 * width), Math.max(2f, width), endCap, lineJoin);
	}

	/** Moves the wave by half a wave length, so it swings to the other side first. */
	public void flipPhase() {
		flipped = !flipped;
	}

	public float getWaveLength() {
		return waveLength;
	}

	public float getWaveAmplitude() {
		return waveAmplitude;
	}

	public int getEndCap() {
		return endCap;
	}

	public int getLineJoin() {
		return lineJoin;
	}

	public Shape createStrokedShape(Shape s) {
		GeneralPath wave = new GeneralPath();
		PathIterator i = s.getPathIterator(null, 0.25);
		float[] c = new float[6];
		double mx = 0, my = 0, lx = 0, ly = 0, dist = 0;
		// A sixteenth of a wave length, but at least half a unit: a wave length of 8 gives steps
		// of 0.5.
		double step = Math.max(0.5, waveLength / 16);
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				mx = lx = c[0];
				my = ly = c[1];
				dist = 0;
				wave.moveTo((float) lx, (float) ly);
			} else {
				double x = c[0], y = c[1];
				// A close runs back to the subpath's start, so the closing segment waves too.
				if (k == PathIterator.SEG_CLOSE) {
					x = mx;
					y = my;
				}
				double len = Math.sqrt((x - lx) * (x - lx) + (y - ly) * (y - ly));
				if (len > 0) {
					// The unit normal, the segment direction turned a quarter turn.
					double nx = -(y - ly) / len, ny = (x - lx) / len;
					// For example, a segment of length 10 with step 0.5 gets 20 points.
					int n = (int) Math.ceil(len / step);
					for (int j = 1; j <= n; j++) {
						double t = len * j / n;
						// A wave length of 0 or less gives no offset, so the line stays straight.
						double off = waveLength > 0 ? (flipped ? -waveAmplitude : waveAmplitude) * Math.sin(2 * Math.PI * (dist + t) / waveLength) : 0;
						wave.lineTo((float) (lx + (x - lx) * t / len + nx * off), (float) (ly + (y - ly) * t / len + ny * off));
					}
					// The distance carries over to the next segment, so the wave runs on unbroken
					// round corners.
					dist += len;
				}
				lx = x;
				ly = y;
			}
			i.next();
		}
		return new BasicStroke(width, endCap, lineJoin).createStrokedShape(wave);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof WaveStroke)) return false;
		WaveStroke w = (WaveStroke) obj;
		return w.width == width && w.waveLength == waveLength && w.waveAmplitude == waveAmplitude
				&& w.endCap == endCap && w.lineJoin == lineJoin && w.flipped == flipped;
	}

	public int hashCode() {
		// Uses only width, wave length and amplitude; objects that are equal also match on these.
		return Float.floatToIntBits(width) + 31 * Float.floatToIntBits(waveLength) + 961 * Float.floatToIntBits(waveAmplitude);
	}
}
