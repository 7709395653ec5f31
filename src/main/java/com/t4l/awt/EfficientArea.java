/*
 * Speeds up translation and positive axis-aligned scaling of an Area through reflection. It reads
 * the curve objects in Area's private curves field and builds transformed copies, instead of
 * letting Area rebuild its geometry. init looks up the curve classes, coordinate fields and
 * constructors once, into static fields shared by all instances. If any lookup fails, curvesField
 * stays null and the normal Area methods are used. transform, translate and scale all meet in the
 * private four-argument transform, which falls back to Area.transform with the same matrix on any
 * failure.
 */
package com.t4l.awt;

import com.t4l.error.ErrorManager;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 *	An area that applies translations and scales by rewriting its
 *	internal curves directly through reflection.
 */
public class EfficientArea extends Area {
	/**
	 * Reflective handles filled once by init; curvesField also serves as the flag that the
	 * reflective path is usable.
	 */
	private static Field curvesField;
	private static Field[] xFields;
	private static Field[] yFields;
	private static Class curveClass;
	private static Constructor order0Constructor;
	private static Constructor order1Constructor;
	private static Constructor order2Constructor;
	private static Constructor order3Constructor;
	private static Class o0Class;
	private static Class o1Class;
	private static Class o2Class;
	private static Class o3Class;
	private static Method invalidateBoundsMethod;
	private static Field directionField;
	
	/**
	 * Set before the lookups, so a failed setup is not retried by later constructors.
	 */
	private static boolean triedYet = false;
	static Class areaClass;
	
	/**
	 * Times the reflective transform against plain Area.transform on 20 random closed paths of 100
	 * cubic segments each, scaling by 0.8.
	 */
	public static void main(String[] s) {
		GeneralPath[] paths = new GeneralPath[20];
		AffineTransform t;
		long time;
		t = new AffineTransform(.8, 0, 0, .8, 0, 0);

		for (int a = 0; a < paths.length; a++) {
			GeneralPath b = new GeneralPath();
			paths[a] = b;
			b.moveTo(50, 50);
			for (int c = 0; c < 100; c++)
				b.curveTo((float)(Math.random()*100),(float)(Math.random()*100),(float)(Math.random()*100),(float)(Math.random()*100),(float)(Math.random()*100),(float)(Math.random()*100));
			b.closePath();
		}
		System.out.println("Paths Constructed.");
		
		Area[] areas = new Area[paths.length];
		for (int a = 0; a < paths.length; a++) {
			areas[a] = new Area(paths[a]);
		}
		System.out.println("Areas Constructed.");

		time = System.currentTimeMillis();
		for (int a = 0; a < paths.length; a++) {
			EfficientArea area = new EfficientArea(areas[a]);
			
			area.transform(t);
		}
		time = System.currentTimeMillis() - time;
		System.out.println("efficient time: " + time);
		

		time = System.currentTimeMillis();
		for (int a = 0; a < paths.length; a++) {
			Area area = new Area(areas[a]);
			
			area.transform(t);
		}
		time = System.currentTimeMillis() - time;
		System.out.println("normal time: " + time);
		
		System.out.println("Finished");
		System.exit(0);
	}
	
	public EfficientArea() {
		super();
		init();
	}
	
	/**
	 *	Constructs an efficient area from a general shape.
	 */
	public EfficientArea(Shape s) {
		super(s);
		init();
	}
	
	public Object clone() {
		return new EfficientArea(this);
	}
	
	/**
	 *	Looks up the internal fields and constructors once; on failure
	 *	curvesField stays null and the normal Area behavior is used.
	 */
	@SuppressWarnings("unchecked")
	private void init() {
		if (curvesField != null || triedYet) return;
		triedYet = true;
		try {

			// curvesField and invalidateBoundsMethod are both declared on Area itself, so the Area
			// class is loaded once and cached in areaClass.
			curvesField = (areaClass == null ? areaClass = classForName("java.awt.geom.Area") : areaClass).getDeclaredField("curves");
			curvesField.setAccessible(true);
			invalidateBoundsMethod = (areaClass == null ? areaClass = classForName("java.awt.geom.Area") : areaClass).getDeclaredMethod("invalidateBounds");
			Vector xList = new Vector();
			Vector yList = new Vector();
			curveClass = Class.forName("sun.awt.geom.Curve");
			o0Class = Class.forName("sun.awt.geom.Order0");
			o1Class = Class.forName("sun.awt.geom.Order1");
			o2Class = Class.forName("sun.awt.geom.Order2");
			o3Class = Class.forName("sun.awt.geom.Order3");
			// The coordinate fields are stored by curve order. Index 0 is Order0, 1 to 2 are
			// Order1, 3 to 5 are Order2 and 6 to 9 are Order3, each going from start through
			// control points to end. The private transform reads them by these indices.
			xList.add(o0Class.getDeclaredField("x"));
			xList.add(o1Class.getDeclaredField("x0"));
			xList.add(o1Class.getDeclaredField("x1"));
			xList.add(o2Class.getDeclaredField("x0"));
			xList.add(o2Class.getDeclaredField("cx0"));
			xList.add(o2Class.getDeclaredField("x1"));
			xList.add(o3Class.getDeclaredField("x0"));
			xList.add(o3Class.getDeclaredField("cx0"));
			xList.add(o3Class.getDeclaredField("cx1"));
			xList.add(o3Class.getDeclaredField("x1"));
			yList.add(o0Class.getDeclaredField("y"));
			yList.add(o1Class.getDeclaredField("y0"));
			yList.add(o1Class.getDeclaredField("y1"));
			yList.add(o2Class.getDeclaredField("y0"));
			yList.add(o2Class.getDeclaredField("cy0"));
			yList.add(o2Class.getDeclaredField("y1"));
			yList.add(o3Class.getDeclaredField("y0"));
			yList.add(o3Class.getDeclaredField("cy0"));
			yList.add(o3Class.getDeclaredField("cy1"));
			yList.add(o3Class.getDeclaredField("y1"));
			// Each constructor takes the coordinates as x,y pairs followed by the int direction,
			// matching the argument arrays built in transform.
			order0Constructor = o0Class.getDeclaredConstructor(new Class[] {double.class, double.class});
			order1Constructor = o1Class.getDeclaredConstructor(new Class[] {double.class, double.class, double.class, double.class, int.class});
			order2Constructor = o2Class.getDeclaredConstructor(new Class[] {double.class, double.class, double.class, double.class, double.class, double.class, int.class});
			order3Constructor = o3Class.getDeclaredConstructor(new Class[] {double.class, double.class, double.class, double.class, double.class, double.class, double.class, double.class, int.class});
			order0Constructor.setAccessible(true);
			order1Constructor.setAccessible(true);
			order2Constructor.setAccessible(true);
			order3Constructor.setAccessible(true);
			directionField = curveClass.getDeclaredField("direction");
			directionField.setAccessible(true);
			xFields = (Field[])xList.toArray(new Field[xList.size()]);
			yFields = (Field[])yList.toArray(new Field[yList.size()]);
			for (int a = 0; a < xFields.length; a++) xFields[a].setAccessible(true);
			for (int a = 0; a < yFields.length; a++) yFields[a].setAccessible(true);
			invalidateBoundsMethod.setAccessible(true);
		} catch (Throwable t) {
			// This catches anything, including the NoClassDefFoundError from classForName. Leaving
			// curvesField null makes isEfficientTransform return false and makes add use Area.add.
			curvesField = null;
		}
	}
	
	/**
	 *	Determines if a transformation can be efficiently applied.
	 */
	public static boolean isEfficientTransform(AffineTransform t) {
		if (curvesField == null) return false;
		double[] f = new double[6];
		t.getMatrix(f);
		// Only non-negative scales and shear terms of at most .001 in magnitude are accepted, so a
		// mirror or a 90 degree rotation is rejected. The small shear terms are then dropped,
		// since transform uses only f[0], f[3], f[4] and f[5].
		if (f[0] < 0 || f[3] < 0) return false;
		if (f[1] < 0) f[1] = -f[1];
		if (f[2] < 0) f[2] = -f[2];
		if (f[1] > .001) return false;
		if (f[2] > .001) return false;
		return true;
	}
	
	/**
	 *	Adds a new area to this one.  If this area is empty, the curves
	 *	of the other area are taken over directly.
	 */
	public synchronized void add(Area a) {
		if (curvesField == null) { // can't be added efficiently.
			super.add(a);
			return;
		}
		try {
			Vector v = (Vector)curvesField.get(this);
			// When this area has no curves, the other area's curve Vector is stored here and the
			// bounds are invalidated, which skips the full union. Otherwise, or on any reflective
			// failure, the ordinary union runs.
			if (v == null || v.size() == 0) {
				v = (Vector)curvesField.get(a);
				invalidateBoundsMethod.invoke(this);
				curvesField.set(this, v);
			} else {
				super.add(a);
			}
		} catch (Throwable t) {
			super.add(a);
		}
	}
	
	/**
	 *	This method implements a more efficient transformation mechanism.
	 */
	public void transform(AffineTransform t) {
		if (isEfficientTransform(t)) {
			double[] f = new double[6];
			t.getMatrix(f);
			// f[0] and f[3] are the x and y scales; f[4] and f[5] are the translation.
			transform(f[0], f[3], f[4], f[5]);
		} else
			super.transform(t);
	}
	
	/**
	 *	Translates the area.
	 */
	public void translate(double dx, double dy) {
		transform(1, 1, dx, dy);
	}
	
	/**
	 *	Scales the area.
	 */
	public void scale(double sx, double sy) {
		// Scales about the origin, so (50, 50) with a scale of 0.8 on both axes becomes (40, 40).
		transform(sx, sy, 0, 0);
	}

	private void transform(double sx, double sy, double dx, double dy) {
		try {
			try {
				invalidateBoundsMethod.invoke(this);
				Vector v = (Vector)curvesField.get(this);
				// Transformed curves go into a new Vector, which replaces the old one only after
				// every curve succeeds. On an exception the original curves are still in place for
				// the fallback.
				Vector v2 = new Vector(v.size());
				boolean added = false;
				// End point of the last curve added, compared with the start of each Order1
				// segment.
				double lastX = -1, lastY = -1;
				for (int a = 0; a < v.size(); a++) {
					final double x0, y0, x1, y1, cx0, cy0, cx1, cy1;
					Object c = v.get(a);
					if (o0Class.isInstance(c)) {
						// Each coordinate maps as value * s + d; for example, x = 50 with sx = 0.8
						// and dx = 10 becomes 50.
						x1 = ((Number)xFields[0].get(c)).doubleValue() * sx + dx;
						y1 = ((Number)yFields[0].get(c)).doubleValue() * sy + dy;
						c = order0Constructor.newInstance(new Object[]{new Double(x1), new Double(y1)});
					} else if (o1Class.isInstance(c)) {
						x0 = ((Number)xFields[1].get(c)).doubleValue() * sx + dx;
						x1 = ((Number)xFields[2].get(c)).doubleValue() * sx + dx;
						y0 = ((Number)yFields[1].get(c)).doubleValue() * sy + dy;
						y1 = ((Number)yFields[2].get(c)).doubleValue() * sy + dy;
						Integer direction = (Integer) directionField.get(c);
						// An Order1 segment that starts within .000001 of the previous curve's end
						// throws AbortException. The catch below turns this into a silent fallback
						// to Area.transform.
						if (added && Math.abs(lastX - x0) < .000001 && Math.abs(lastY - y0) < .000001) {
							throw new AbortException();
						}
						c = order1Constructor.newInstance(new Object[] {new Double(x0), new Double(y0), new Double(x1), new Double(y1), direction});
					} else if (o2Class.isInstance(c)) {
						x0 = ((Number)xFields[3].get(c)).doubleValue() * sx + dx;
						cx0 = ((Number)xFields[4].get(c)).doubleValue() * sx + dx;
						x1 = ((Number)xFields[5].get(c)).doubleValue() * sx + dx;
						y0 = ((Number)yFields[3].get(c)).doubleValue() * sy + dy;
						cy0 = ((Number)yFields[4].get(c)).doubleValue() * sy + dy;
						y1 = ((Number)yFields[5].get(c)).doubleValue() * sy + dy;
						Integer direction = (Integer) directionField.get(c);
						c = order2Constructor.newInstance(new Object[] {new Double(x0), new Double(y0), new Double(cx0), new Double(cy0), new Double(x1), new Double(y1), direction});
					} else if (o3Class.isInstance(c)) {
						x0 = ((Number)xFields[6].get(c)).doubleValue() * sx + dx;
						cx0 = ((Number)xFields[7].get(c)).doubleValue() * sx + dx;
						cx1 = ((Number)xFields[8].get(c)).doubleValue() * sx + dx;
						x1 = ((Number)xFields[9].get(c)).doubleValue() * sx + dx;
						y0 = ((Number)yFields[6].get(c)).doubleValue() * sy + dy;
						cy0 = ((Number)yFields[7].get(c)).doubleValue() * sy + dy;
						cy1 = ((Number)yFields[8].get(c)).doubleValue() * sy + dy;
						y1 = ((Number)yFields[9].get(c)).doubleValue() * sy + dy;
						Integer direction = (Integer) directionField.get(c);
						c = order3Constructor.newInstance(new Object[] {new Double(x0), new Double(y0), new Double(cx0), new Double(cy0), new Double(cx1), new Double(cy1), new Double(x1), new Double(y1), direction});
					} else {
						// Any other curve class ends the rebuild through the catch below, which
						// reports it and falls back.
						throw new RuntimeException("Unrecognized curve type: " + c.getClass().getName());
					}
					v2.add(c);
					lastX = x1;
					lastY = y1;
					added = true;
				}
				curvesField.set(this, v2);
			} catch (Exception e) {
				// AbortException is not reported. Other exceptions, including the
				// NullPointerException raised when init failed and translate or scale is called,
				// are reported through ErrorManager.printOnce before the fallback.
				if (!(e instanceof AbortException))
					ErrorManager.printOnce(e);
				// This matrix gives the same mapping, x' = sx*x + dx and y' = sy*y + dy, applied
				// by Area itself.
				super.transform(new AffineTransform(sx, 0, 0, sy, dx, dy));
			}
		} finally {
			
		}
	}
	
	class AbortException extends Exception {}

	/**
	 * Rethrows ClassNotFoundException as NoClassDefFoundError with the original as its cause, so
	 * callers handle no checked exception; init's catch absorbs it.
	 */
	static Class classForName(String str) {
		try {
			try {
				return Class.forName(str);
			} catch(ClassNotFoundException e) {
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); 
			}
		} finally {
			
		}
	}

}
