package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class takes a series of timestamped points and produces
 * vector objects from them.
 */
public abstract class Vectorizer {

	/**
	 * Constructs a new Vectorizer from data.  Each line of
	 * the data holds one x,y,time tuple, separated by commas
	 * or spaces.
	 */
	public Vectorizer(InputStream in) throws IOException, NumberFormatException {
		// This runs addPoint and clear before any subclass field initializer or constructor body,
		// so those overrides must not rely on subclass state.
		clear(in);
	}
	
	/**
	 * Clears this vectorizer and resets all points from
	 * the given string.
	 */
	protected void clear(String s) throws NumberFormatException {
		clear();
		// Tokens are read three at a time (x, y, time) across commas, spaces and newlines, so a
		// tuple may span lines. A token count not divisible by three throws
		// NoSuchElementException.
		StringTokenizer tokens = new StringTokenizer(s.trim(), ", \n");
		while (tokens.hasMoreTokens()) {
			addPoint(
				Float.parseFloat(tokens.nextToken().trim()),
				Float.parseFloat(tokens.nextToken().trim()),
				Long.parseLong(tokens.nextToken().trim())
			);
		}						
	}
	
	/**
	 * Clears this vectorizer and resets all points from
	 * the given input stream.
	 */
	protected void clear(InputStream in) throws IOException, NumberFormatException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String masterString = "";
		for (
			String s = br.readLine(); 
			s != null; 
			s = br.readLine()
		) {
			masterString = masterString + s + "\n";
			// Each line must hold at least three tokens. A blank line throws
			// NoSuchElementException.
			StringTokenizer tokens = new StringTokenizer(s.trim(), ", ");
			addPoint(
				Float.parseFloat(tokens.nextToken()),
				Float.parseFloat(tokens.nextToken()),
				Long.parseLong(tokens.nextToken())
			);
		}		
		// This clears and re-parses the whole accumulated text, so the final points are exactly
		// what clear(String) yields from it.
		clear(masterString.trim());
	}
	
	/**
	 * Dumps this vectorizer's data to an OutputStream, one
	 * x,y,time tuple per line.
	 */
	public void output(OutputStream out, String linePrefix) {
		if (out instanceof PrintStream) {
			PrintStream ps = (PrintStream) out;
			float[] points = getPoints();
			long[] times = getTimes();
			for (int i = 0; i < times.length; i++) {
				// Point i occupies points[2i] and points[2i+1]. For i = 3 that is indices 6 and 7.
				ps.println(linePrefix + points[i * 2] + "," + points[i * 2 + 1] + "," + times[i]);
			}
		} else {
			output(new PrintStream(out), linePrefix);
		}
	}
	
	public Vectorizer() {
	}
	public Vectorizer(Vectorizer v) {
		float[] points = v.getPoints();
		long[] times = v.getTimes();
		for (int i = 0; i < times.length; i++) {
			addPoint(
				points[i * 2 + 0],
				points[i * 2 + 1],
				times[i]);
		}
	}
	/**
	 * Changes the point at a given index.
	 */
	public abstract void setPoint(int index, float x, float y, long time);
	
	/**
	 * Returns the point at the given index.
	 */
	public Point2D getPoint(int i) {
		float[] points = getPoints();
		return new Point2D.Float(points[i * 2], points[i * 2 + 1]);
	}
	
	/**
	 * Translates all points
	 */
	public abstract void translate(float x, float y, boolean addTimes);

	
	/**
	 * Adds a point to the Vectorizer.  Points
	 * store both their (x,y) coordinates and the
	 * time the point was added.
	 *
	 * @return the index of the new point
	 */
	public abstract int addPoint(float x, float y, long time);
	
	/**
	 * Adds a point to the Vectorizer, stamped with
	 * the current time.
	 */
	public int addPoint(float x, float y) {
		return addPoint(x, y, System.currentTimeMillis());
	}
	
	/**
	 * Removes the most recently added point or
	 * segment.
	 */
	public abstract void removePoint();
	
	/**
	 * Returns the shape detailing the path of this shape.
	 */
	public abstract Shape getShape();
	
	/**
	 * Registered ChangeListeners.
	 */
	protected Vector listeners;
	
	
	/**
	 * Adds a ChangeListener to this Vectorizer, unless it
	 * is already registered.
	 */
	public void addChangeListener(ChangeListener c) {
		// The Vector is created lazily. A listener equal under equals() to one already registered
		// is not added twice.
		if (listeners == null) {
			listeners = new Vector();
		}
		if (!listeners.contains(c)) {
			listeners.add(c);
		}
	}

	/**
	 * Removes a ChangeListener from this Vectorizer.
	 */
	public void removeChangeListener(ChangeListener c) {
		if (listeners == null) {
			return;
		}
		
		listeners.remove(c);
	}
	
	/**
	 * Notifies all ChangeListeners; exceptions thrown by a
	 * listener are printed and do not stop the others.
	 */
	protected void fireChangeListeners() {

		if (listeners == null) {
			return;
		}
		
		ChangeListener  c;
		for (int i = 0; i < listeners.size(); i++) {
			c = (ChangeListener) listeners.get(i);
			try {
				// Each listener gets a fresh event. Only Exceptions are caught, so Errors still
				// propagate and stop the loop.
				c.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the points recorded for this Vectorizer as
	 * (x,y) float pairs.
	 */
	synchronized public float[] getPoints() {
		return getPoints(new float[2 * size()], 0);
	}	

	/**
	 * Returns the times recorded for this Vectorizer.
	 */
	synchronized public long[] getTimes() {
		return getTimes(new long[size()], 0);
	}	

	/**
	 * Returns the times recorded for this Vectorizer.
	 */
	abstract public long[] getTimes(long[] times, int startAt);
	
	/**
	 * Returns the number of points.
	 */
	public abstract int size();	
	
	/**
	 * Copies the points from the Vectorizer to an array of floats
	 * at a given offset, returning a float array to contain the
	 * points as needed (of size 2*size()).  Values are stored in
	 * (x,y) float pairs.
	 */
	abstract public float[] getPoints(float[] points, int startAt);
	
	/**
	 * Returns a polygon for unvectorized shapes.
	 */
	public Polygon2D getUnvectorizedShape() {
		// This passes null and uses the result, so getPoints(float[], int) must allocate an array
		// when given null.
		float[] points = getPoints(null, 0);
		Polygon2D poly = new Polygon2D.Float();
		for (int i = 0; i < points.length; i+=2) {
			poly.addPoint(points[i], points[i + 1]);
		}
		return poly;
	}
	
	
	/**
	 * Returns a polygonal path for unvectorized shapes.
	 */
	GeneralPath cachedPath = new GeneralPath();
	/**
	 * -1 never equals an array length, so the first call always builds the path.
	 */
	int cachedPathSize = -1;
	float[] cachedPoints = null;
	public GeneralPath getUnvectorizedPath() {
		float[] points = getPoints(null, 0);
		// The cache is keyed by the point values. The path is rebuilt when any point changes,
		// including moves by setPoint or translate. The same GeneralPath instance is
		// returned every time.
		if (points.length == cachedPathSize && Arrays.equals(points, cachedPoints)) {
			return cachedPath;
		}
		cachedPath.reset();
		cachedPathSize = points.length;
		cachedPoints = points.clone();
		for (int i = 0; i < points.length; i += 2) {
			if (i == 0) {
				cachedPath.moveTo(points[i], points[i + 1]);
			} else {
				cachedPath.lineTo(points[i], points[i + 1]);
			}
		}
		return cachedPath;
	}
	
	/**
	 * Returns the line between the last two points.
	 */
	public GeneralPath getLastSegment() {
		float[] points = getPoints(null, 0);
		GeneralPath path = new GeneralPath();
		// This needs two points, and with fewer the path is empty. With three points (length 6) it
		// joins indices 2,3 to 4,5.
		if (points.length >= 4) {
			path.moveTo(points[points.length - 4], points[points.length - 3]);
			path.lineTo(points[points.length - 2], points[points.length - 1]);
		}
		return path;
	}
	
	
	/**
	 * Clears all points.
	 */
	public abstract void clear();
}
