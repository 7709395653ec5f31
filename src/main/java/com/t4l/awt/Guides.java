/*
 * Keeps guide positions as Double values in two Vectors, next to the show, lock and snap flags and
 * an optional grid in pixels. The text form is space-separated key=value tokens, with positions
 * comma-separated. clone builds a new object through assign, which copies the lists. closeTo and
 * extreme serve the nearest-guide and min/max lookups for both directions.
 */
package com.t4l.awt;

import java.io.Serializable;

import com.t4l.math.UnitConversion;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The guide lines of a canvas: horizontal guides at y values and vertical guides at x values,
 * with switches for showing them, locking them and snapping to them. toString writes the text
 * that Guides(String) reads.
 */
public class Guides implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every element is a Double; the getters cast to it.
	 */
	Vector horizontal = new Vector();
	Vector vertical = new Vector();
	boolean visible = true;
	boolean locked = false;
	boolean snapOn = true;
	/** The grid, in pixels, or null; and whether things snap to it. */
	MeasuredDimension2D grid;
	boolean gridSnapOn;

	public Guides() {
	}

	public Guides(String s) {
		// Tokens are split on spaces. Tokens without = and unknown keys are skipped, and keys that
		// are left out keep their defaults.
		StringTokenizer st = new StringTokenizer(s.trim(), " ");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			int i = t.indexOf('=');
			if (i < 0) continue;
			String key = t.substring(0, i), value = t.substring(i + 1);
			if (key.equals("visible")) visible = Boolean.valueOf(value).booleanValue();
			else if (key.equals("locked")) locked = Boolean.valueOf(value).booleanValue();
			else if (key.equals("snap")) snapOn = Boolean.valueOf(value).booleanValue();
			else if (key.equals("horizontal")) read(value, horizontal);
			else if (key.equals("vertical")) read(value, vertical);
			else if (key.equals("gridsnap")) gridSnapOn = Boolean.valueOf(value).booleanValue();
			else if (key.equals("grid")) {
				// The value holds width and height on either side of the first x and is read as
				// pixels, matching what toString writes.
				int x = value.indexOf('x');
				grid = new MeasuredDimension2D(Double.parseDouble(value.substring(0, x)), Double.parseDouble(value.substring(x + 1)), UnitConversion.PIXELS);
			}
		}
	}

	private static void read(String s, Vector v) {
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens()) {
			// A token that is not a number throws NumberFormatException.
			v.add(new Double(st.nextToken()));
		}
	}

	public String toString() {
		// Example: "visible=true locked=false snap=true horizontal=10.0,20.0 vertical=
		// gridsnap=false". An empty list writes nothing after =, which reads back as no guides,
		// and the grid part is left out when the grid is null.
		return "visible=" + visible + " locked=" + locked + " snap=" + snapOn + " horizontal=" + write(horizontal) + " vertical="
				+ write(vertical) + " gridsnap=" + gridSnapOn + (grid == null ? "" : " grid=" + grid.getWidth() + "x" + grid.getHeight());
	}

	private static String write(Vector v) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append(v.get(i));
		}
		return sb.toString();
	}

	public Object clone() {
		Guides g = new Guides();
		g.assign(this);
		return g;
	}

	public void assign(Guides g) {
		// New Vectors mean the two objects never share a list.
		horizontal = new Vector(g.horizontal);
		vertical = new Vector(g.vertical);
		visible = g.visible;
		locked = g.locked;
		snapOn = g.snapOn;
		grid = g.getGrid();
		gridSnapOn = g.gridSnapOn;
	}

	/**
	 * Only the guides are removed; the flags and the grid stay.
	 */
	public void clear() {
		horizontal.clear();
		vertical.clear();
	}

	public boolean areVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean areLocked() {
		return locked;
	}

	public void setLocked(boolean b) {
		locked = b;
	}

	public boolean isGuideSnapOn() {
		return snapOn;
	}

	public void setGuideSnapOn(boolean b) {
		snapOn = b;
	}

	/** Sets the grid from a size in any units, at the resolution in pixels per inch. */
	public void setGrid(MeasuredDimension2D size, double resolution) {
		// setUnits is called on the clone, not on the size passed in.
		grid = (MeasuredDimension2D) size.clone();
		grid.setUnits(UnitConversion.PIXELS, resolution);
	}

	/** The grid in pixels, or null when there is none. */
	public MeasuredDimension2D getGrid() {
		return grid == null ? null : (MeasuredDimension2D) grid.clone();
	}

	public boolean isGridSnapOn() {
		return gridSnapOn;
	}

	public void setGridSnapOn(boolean b) {
		gridSnapOn = b;
	}

	public int getGuidesCount() {
		return horizontal.size() + vertical.size();
	}

	public int getHorizontalGuideCount() {
		return horizontal.size();
	}

	public int getVerticalGuideCount() {
		return vertical.size();
	}

	public double getHorizontalGuide(int i) {
		return ((Double) horizontal.get(i)).doubleValue();
	}

	public double getVerticalGuide(int i) {
		return ((Double) vertical.get(i)).doubleValue();
	}

	public void setHorizontalGuide(int i, double d) {
		horizontal.set(i, new Double(d));
	}

	public void setVerticalGuide(int i, double d) {
		vertical.set(i, new Double(d));
	}

	public void addHorizontalGuide(double d) {
		horizontal.add(new Double(d));
	}

	public void addVerticalGuide(double d) {
		vertical.add(new Double(d));
	}

	public void removeHorizontalGuide(int i) {
		horizontal.remove(i);
	}

	public void removeVerticalGuide(int i) {
		vertical.remove(i);
	}

	public double[] getHorizontalGuides() {
		return toArray(horizontal);
	}

	public double[] getVerticalGuides() {
		return toArray(vertical);
	}

	public void setHorizontalGuides(double[] d) {
		// Replaces the list as a whole rather than editing the old Vector.
		horizontal = toVector(d);
	}

	public void setVerticalGuides(double[] d) {
		vertical = toVector(d);
	}

	private static double[] toArray(Vector v) {
		double[] d = new double[v.size()];
		for (int i = 0; i < d.length; i++) {
			d[i] = ((Double) v.get(i)).doubleValue();
		}
		return d;
	}

	private static Vector toVector(double[] d) {
		Vector v = new Vector();
		for (int i = 0; i < d.length; i++) {
			v.add(new Double(d[i]));
		}
		return v;
	}

	/** The index of the nearest horizontal guide within the tolerance of y, or -1. */
	public int getHorizontalGuideCloseTo(double y, int tolerance) {
		return closeTo(horizontal, y, tolerance);
	}

	public int getVerticalGuideCloseTo(double x, int tolerance) {
		return closeTo(vertical, x, tolerance);
	}

	private static int closeTo(Vector v, double d, int tolerance) {
		int best = -1;
		// The tolerance is the starting best distance, so guides farther away never match. With
		// <=, a later guide at the same distance wins: guides 10 and 14 with y=12 and tolerance 5
		// give index 1.
		double bestDistance = tolerance;
		for (int i = 0; i < v.size(); i++) {
			double distance = Math.abs(((Double) v.get(i)).doubleValue() - d);
			if (distance <= bestDistance) {
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}

	public double getMinHorizontalGuide() {
		return extreme(horizontal, true);
	}

	public double getMaxHorizontalGuide() {
		return extreme(horizontal, false);
	}

	public double getMinVerticalGuide() {
		return extreme(vertical, true);
	}

	public double getMaxVerticalGuide() {
		return extreme(vertical, false);
	}

	/** NaN when there are no guides. */
	private static double extreme(Vector v, boolean min) {
		// Starting at NaN lets the first guide replace it, and leaves NaN for an empty list.
		double r = Double.NaN;
		for (int i = 0; i < v.size(); i++) {
			double d = ((Double) v.get(i)).doubleValue();
			if (Double.isNaN(r) || (min ? d < r : d > r)) r = d;
		}
		return r;
	}
}
