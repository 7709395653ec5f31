package com.t4l.awt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import com.obberex.image.pixel.Scaling;
import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;

/** Static helpers for images, shapes, paints, threads and components. */
public class MiscAWT {

	/** Components that tintPanel leaves alone when it tints the container they are in. */
	public static interface Untintable {
	}

	static final RenderingHints.Key KEY_INCLUDE_CONTROLS = CustomRenderingHintsKey.getKey("include controls");

	// Threads ========================================================================

	/**
	 * Runs r in the event dispatch thread: at once when already there, otherwise waiting for it
	 * when blockCaller is true. A failure in r reaches a blocked caller as a RuntimeException.
	 */
	public static void runInEventDispatchThread(boolean blockCaller, Runnable r) {
		runInEventDispatchThread(blockCaller, true, r);
	}

	/**
	 * As runInEventDispatchThread(boolean, Runnable); when rethrow is false a failure in r is only
	 * printed.
	 */
	public static void runInEventDispatchThread(boolean blockCaller, boolean rethrow, Runnable r) {
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else if (blockCaller) {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable t = e.getCause();
					if (t instanceof RuntimeException) throw (RuntimeException) t;
					if (t instanceof Error) throw (Error) t;
					throw new RuntimeException(t);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			} else {
				SwingUtilities.invokeLater(r);
			}
		} catch (RuntimeException e) {
			if (rethrow) throw e;
			e.printStackTrace();
		}
	}

	/**
	 * Runs r outside the event dispatch thread: in the calling thread when that is not the event
	 * dispatch thread, otherwise in a new thread, which a blocking caller waits for.
	 */
	public static void runOffEventDispatchThread(boolean blockCaller, Runnable r) {
		runOffEventDispatchThread(blockCaller, false, r);
	}

	/** As runOffEventDispatchThread(boolean, Runnable); newThread runs r in a new thread always. */
	public static void runOffEventDispatchThread(boolean blockCaller, boolean newThread, Runnable r) {
		if (!newThread && !SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		Thread thread = new Thread(r, "MiscAWT off-EDT");
		thread.start();
		if (blockCaller) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// Images =========================================================================

	/** Writes bi to f as a PNG file. */
	public static void cache(BufferedImage bi, File f) throws IOException {
		OutputStream out = new FileOutputStream(f);
		try {
			cache(bi, out);
		} finally {
			out.close();
		}
	}

	/** Writes bi to out as PNG data. */
	public static void cache(BufferedImage bi, OutputStream out) throws IOException {
		if (!ImageIO.write(bi, "png", out)) throw new IOException("No PNG writer for " + bi);
	}

	/** Writes bi to a new temporary file named after the id, and returns that file. */
	public static File cache(long id, BufferedImage bi) throws IOException {
		File f = File.createTempFile("cache" + id + "_", ".png");
		f.deleteOnExit();
		cache(bi, f);
		return f;
	}

	static Hashtable uncached = new Hashtable();

	/**
	 * Reads an image that cache() wrote. With a key, the image read is remembered (softly) under
	 * it, and handed out again while the file is unchanged. When destination has the image's size
	 * the image is drawn into it and destination is returned.
	 */
	public static BufferedImage uncache(BufferedImage destination, File f, Object key) throws IOException {
		String stamp = f.getAbsolutePath() + "/" + f.lastModified() + "/" + f.length();
		BufferedImage bi = null;
		if (key != null) {
			Object[] entry = (Object[]) uncached.get(key);
			if (entry != null && entry[0].equals(stamp)) bi = (BufferedImage) ((SoftReference) entry[1]).get();
		}
		if (bi == null) {
			InputStream in = new FileInputStream(f);
			try {
				bi = read(in);
			} finally {
				in.close();
			}
			if (key != null) uncached.put(key, new Object[] { stamp, new SoftReference(bi) });
		} else {
			bi = copyInto(null, bi);
		}
		return copyInto(destination, bi);
	}

	public static BufferedImage uncache(BufferedImage destination, InputStream in, Object key) throws IOException {
		return copyInto(destination, read(in));
	}

	private static BufferedImage read(InputStream in) throws IOException {
		BufferedImage bi = ImageIO.read(in);
		if (bi == null) throw new IOException("The data is not an image.");
		return bi;
	}

	/** Draws bi into an ARGB image: destination when it has bi's size, else a new one. */
	private static BufferedImage copyInto(BufferedImage destination, BufferedImage bi) {
		if (destination == null || destination.getWidth() != bi.getWidth() || destination.getHeight() != bi.getHeight()) {
			destination = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		}
		Graphics2D g = destination.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return destination;
	}

	public static BufferedImage flipHorizontal(BufferedImage bi) {
		return flip(bi, true);
	}

	public static BufferedImage flipVertical(BufferedImage bi) {
		return flip(bi, false);
	}

	private static BufferedImage flip(BufferedImage bi, boolean horizontal) {
		int w = bi.getWidth(), h = bi.getHeight();
		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		if (horizontal) g.drawImage(bi, w, 0, -w, h, null);
		else g.drawImage(bi, 0, h, w, -h, null);
		g.dispose();
		return dest;
	}

	/**
	 * Paints the objects (Paintables) into a new ARGB image over the background (none when null).
	 * With useBounds the image covers the union of the objects' bounds and each is painted in
	 * place; otherwise it is as large as the largest object, each painted in its top left corner.
	 */
	public static BufferedImage paint(Object[] obj, Color background, boolean includeControls, boolean highQuality, boolean useBounds) {
		return paint(obj, background, includeControls, highQuality, useBounds, null);
	}

	public static BufferedImage paint(Object[] obj, Color background, boolean includeControls, boolean highQuality, boolean useBounds, RenderingHints hints) {
		Rectangle r;
		if (useBounds) {
			Rectangle2D b = getBounds(obj);
			r = b == null ? new Rectangle(0, 0, 1, 1) : round(b, true);
		} else {
			r = new Rectangle(0, 0, 1, 1);
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof Paintable) {
					r.width = Math.max(r.width, ((Paintable) obj[i]).getWidth());
					r.height = Math.max(r.height, ((Paintable) obj[i]).getHeight());
				}
			}
		}
		BufferedImage bi = new BufferedImage(Math.max(1, r.width), Math.max(1, r.height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		}
		if (highQuality) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		g.setRenderingHint(KEY_INCLUDE_CONTROLS, Boolean.valueOf(includeControls));
		if (hints != null) g.addRenderingHints(hints);
		g.translate(-r.x, -r.y);
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof Paintable) {
				Graphics2D g2 = (Graphics2D) g.create();
				((Paintable) obj[i]).paint(g2, !useBounds);
				g2.dispose();
			}
		}
		g.dispose();
		return bi;
	}

	/** The largest size with the proportions of size that fits in max. */
	public static Dimension scaleInto(Dimension size, Dimension max) {
		return Scaling.scaleDimensionsProportionally(size, max);
	}

	// Geometry =======================================================================

	/** The union of the bounds of the HasBounds and Shape objects, or null when there are none. */
	public static Rectangle2D getBounds(Object[] obj) {
		Rectangle2D sum = null;
		for (int i = 0; obj != null && i < obj.length; i++) {
			Rectangle2D r = null;
			if (obj[i] instanceof HasBounds) r = ((HasBounds) obj[i]).getBounds();
			else if (obj[i] instanceof Shape) r = ((Shape) obj[i]).getBounds2D();
			if (r == null) continue;
			if (sum == null) sum = (Rectangle2D) r.clone();
			else sum.add(r);
		}
		return sum;
	}

	/**
	 * The tight bounds of the shape after the transform (none when null), stored in dest when it
	 * is given; a null shape gives an empty frame at 0,0. Throws EmptyShapeException when the shape
	 * has nothing but moves.
	 */
	public static Rectangle2D getBounds(Shape s, AffineTransform t, Rectangle2D dest) {
		if (s == null) s = new Rectangle2D.Double();
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		double[] c = new double[6];
		double mx = 0, my = 0;
		boolean any = false;
		for (PathIterator i = s.getPathIterator(t, 0.01); !i.isDone(); i.next()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				mx = c[0];
				my = c[1];
				continue;
			}
			if (k == PathIterator.SEG_CLOSE) continue;
			if (!any) {
				minX = maxX = mx;
				minY = maxY = my;
				any = true;
			}
			minX = Math.min(minX, c[0]);
			minY = Math.min(minY, c[1]);
			maxX = Math.max(maxX, c[0]);
			maxY = Math.max(maxY, c[1]);
		}
		if (!any) throw new EmptyShapeException("The shape has no segments.");
		if (dest == null) dest = new Rectangle2D.Double();
		dest.setFrame(minX, minY, maxX - minX, maxY - minY);
		return dest;
	}

	/** True when the shape has no segment but moves. */
	public static boolean isEmpty(Shape s) {
		try {
			getBounds(s, null, null);
			return false;
		} catch (EmptyShapeException e) {
			return true;
		}
	}

	/** True when inner lies in outer, give or take the tolerance on each side. */
	public static boolean contains(Rectangle2D outer, Rectangle2D inner, float tolerance) {
		return inner.getMinX() >= outer.getMinX() - tolerance && inner.getMinY() >= outer.getMinY() - tolerance
				&& inner.getMaxX() <= outer.getMaxX() + tolerance && inner.getMaxY() <= outer.getMaxY() + tolerance;
	}

	/** Rounds each edge to the nearest whole number. */
	public static Rectangle round(Rectangle2D r) {
		return round(r, false);
	}

	/** With outward, the edges go out to whole numbers, so the result covers r; else to the nearest. */
	public static Rectangle round(Rectangle2D r, boolean outward) {
		int x1, y1, x2, y2;
		if (outward) {
			x1 = (int) Math.floor(r.getMinX());
			y1 = (int) Math.floor(r.getMinY());
			x2 = (int) Math.ceil(r.getMaxX());
			y2 = (int) Math.ceil(r.getMaxY());
		} else {
			x1 = (int) Math.round(r.getMinX());
			y1 = (int) Math.round(r.getMinY());
			x2 = (int) Math.round(r.getMaxX());
			y2 = (int) Math.round(r.getMaxY());
		}
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	/** Moves point onto the line through origin at the angle, to the nearest place on it. */
	public static void snapPointToDirection(Point2D origin, Point2D point, double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle);
		double d = (point.getX() - origin.getX()) * cos + (point.getY() - origin.getY()) * sin;
		point.setLocation(origin.getX() + d * cos, origin.getY() + d * sin);
	}

	/** Mirrors r left to right inside the area. */
	public static Rectangle2D flipHorizontal(Rectangle2D r, Rectangle2D area) {
		Rectangle2D r2 = (Rectangle2D) r.clone();
		r2.setFrame(area.getMinX() + area.getMaxX() - r.getMaxX(), r.getY(), r.getWidth(), r.getHeight());
		return r2;
	}

	public static Rectangle2D flipVertical(Rectangle2D r, Rectangle2D area) {
		Rectangle2D r2 = (Rectangle2D) r.clone();
		r2.setFrame(r.getX(), area.getMinY() + area.getMaxY() - r.getMaxY(), r.getWidth(), r.getHeight());
		return r2;
	}

	public static Point2D flipHorizontal(Point2D p, Rectangle2D area) {
		return new Point2D.Double(area.getMinX() + area.getMaxX() - p.getX(), p.getY());
	}

	public static Point2D flipVertical(Point2D p, Rectangle2D area) {
		return new Point2D.Double(p.getX(), area.getMinY() + area.getMaxY() - p.getY());
	}

	/** A moved copy: a Rectangle2D stays a Rectangle2D, any other shape becomes a GeneralPath. */
	public static Shape translate(Shape s, double dx, double dy) {
		if (s instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) ((Rectangle2D) s).clone();
			r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
			return r;
		}
		return AffineTransform.getTranslateInstance(dx, dy).createTransformedShape(s);
	}

	/**
	 * Writes the path as text: "m x y" moves, "l x y" lines, "q x1 y1 x y" quadratic and
	 * "c x1 y1 x2 y2 x y" cubic curves, and "z" closes. The transform is applied when not null.
	 */
	public static String toString(Shape s, AffineTransform t) {
		StringBuffer sb = new StringBuffer();
		double[] c = new double[6];
		for (PathIterator i = s.getPathIterator(t); !i.isDone(); i.next()) {
			int k = i.currentSegment(c);
			int n = 0;
			if (sb.length() > 0) sb.append(' ');
			switch (k) {
			case PathIterator.SEG_MOVETO:
				sb.append('m');
				n = 2;
				break;
			case PathIterator.SEG_LINETO:
				sb.append('l');
				n = 2;
				break;
			case PathIterator.SEG_QUADTO:
				sb.append('q');
				n = 4;
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append('c');
				n = 6;
				break;
			default:
				sb.append('z');
			}
			for (int j = 0; j < n; j++) {
				sb.append(' ').append((float) c[j]);
			}
		}
		return sb.toString();
	}

	public static String toString(Shape s) {
		return toString(s, null);
	}

	/** Reads the text that toString(Shape) writes back into a GeneralPath. */
	public static Shape inputShape(String s) {
		GeneralPath path = new GeneralPath();
		StringTokenizer st = new StringTokenizer(s.trim(), " \t\r\n,");
		while (st.hasMoreTokens()) {
			String k = st.nextToken();
			char type = Character.toLowerCase(k.charAt(0));
			if (type == 'z') {
				path.closePath();
				continue;
			}
			int n = type == 'm' || type == 'l' ? 2 : type == 'q' ? 4 : type == 'c' ? 6 : -1;
			if (n < 0) throw new IllegalArgumentException("Unrecognized path command \"" + k + "\" in \"" + s + "\"");
			float[] f = new float[n];
			for (int j = 0; j < n; j++) {
				f[j] = Float.parseFloat(st.nextToken());
			}
			if (type == 'm') path.moveTo(f[0], f[1]);
			else if (type == 'l') path.lineTo(f[0], f[1]);
			else if (type == 'q') path.quadTo(f[0], f[1], f[2], f[3]);
			else path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
		}
		return path;
	}

	// Paints =========================================================================

	/** A copy of the paint moved by dx, dy (see transform). */
	public static Paint translate(Paint p, double dx, double dy) {
		return transform(p, AffineTransform.getTranslateInstance(dx, dy));
	}

	/**
	 * A new paint that paints what p paints, carried along by the transform. Colors and unknown
	 * paints are returned as they are.
	 */
	public static Paint transform(Paint p, AffineTransform t) {
		if (p == null || p instanceof Color) return p;
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			return new GradientPaint(t.transform(g.getPoint1(), null), g.getColor1(), t.transform(g.getPoint2(), null), g.getColor2(), g.isCyclic());
		}
		if (p instanceof IsTexturePaint) {
			IsTexturePaint tp = (IsTexturePaint) p;
			Rectangle2D r = t.createTransformedShape(tp.getAnchorRect()).getBounds2D();
			if (p instanceof CachingTexturePaint && ((CachingTexturePaint) p).file != null) {
				CachingTexturePaint c = new CachingTexturePaint(((CachingTexturePaint) p).file, r);
				c.setName(((CachingTexturePaint) p).getName());
				return c;
			}
			return new CachingTexturePaint(tp.getImage(), r);
		}
		if (p instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint) p;
			return new TexturePaint(tp.getImage(), t.createTransformedShape(tp.getAnchorRect()).getBounds2D());
		}
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), g.getColors(), g.isCyclic(), concatenate(t, g.getTransform()));
		}
		if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt g = (RadialGradientPaintExt) p;
			return new RadialGradientPaintExt(g.getBounds(), g.getColors(), g.getIntervals(), concatenate(t, g.getTransform()));
		}
		if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), g.getColors(), g.getIntervals(), concatenate(t, g.getTransform()));
		}
		if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			return new AngularGradientPaint(g.getCenter(), g.getPoint2(), g.getColors(), g.getIntervals(), concatenate(t, g.getTransform()));
		}
		if (p instanceof LinearGradientPaint) {
			LinearGradientPaint g = (LinearGradientPaint) p;
			return new LinearGradientPaint(g.getStartPoint(), g.getEndPoint(), g.getFractions(), g.getColors(), g.getCycleMethod(),
					g.getColorSpace(), concatenate(t, g.getTransform()));
		}
		if (p instanceof RadialGradientPaint) {
			RadialGradientPaint g = (RadialGradientPaint) p;
			return new RadialGradientPaint(g.getCenterPoint(), g.getRadius(), g.getFocusPoint(), g.getFractions(), g.getColors(),
					g.getCycleMethod(), g.getColorSpace(), concatenate(t, g.getTransform()));
		}
		return p;
	}

	private static AffineTransform concatenate(AffineTransform t, AffineTransform inner) {
		AffineTransform r = new AffineTransform(t);
		r.concatenate(inner);
		return r;
	}

	/** A new paint equal to p (Colors, being fixed, are returned as they are). */
	public static Paint clonePaint(Paint p) {
		return transform(p, new AffineTransform());
	}

	// Text ===========================================================================

	/** The plain text of a String, AttributedString or AttributedCharacterIterator; "" for null. */
	public static String getString(Object obj) {
		if (obj == null) return "";
		if (obj instanceof AttributedString) obj = ((AttributedString) obj).getIterator();
		if (obj instanceof CharacterIterator) {
			CharacterIterator i = (CharacterIterator) obj;
			StringBuffer sb = new StringBuffer();
			for (char c = i.first(); c != CharacterIterator.DONE; c = i.next()) {
				sb.append(c);
			}
			return sb.toString();
		}
		return obj.toString();
	}

	/** A new AttributedString with the text and attributes of a followed by those of b. */
	public static AttributedString concatenate(AttributedString a, AttributedString b) {
		String sa = getString(a), sb = getString(b);
		AttributedString r = new AttributedString(sa + sb);
		copyAttributes(a.getIterator(), r, 0);
		copyAttributes(b.getIterator(), r, sa.length());
		return r;
	}

	private static void copyAttributes(AttributedCharacterIterator i, AttributedString dest, int offset) {
		int start = i.getBeginIndex();
		while (start < i.getEndIndex()) {
			i.setIndex(start);
			int end = i.getRunLimit();
			Map m = i.getAttributes();
			for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				dest.addAttribute((AttributedCharacterIterator.Attribute) e.getKey(), e.getValue(), offset + start - i.getBeginIndex(),
						offset + end - i.getBeginIndex());
			}
			start = end;
		}
	}

	public static String RGBtoHex(Color c) {
		String s = Integer.toHexString(c.getRGB() & 0xffffff).toUpperCase();
		while (s.length() < 6) {
			s = "0" + s;
		}
		return s;
	}

	static HTMLEditorKit htmlKit;
	static RTFEditorKit rtfKit;

	public static synchronized HTMLEditorKit getHTMLEditorKit() {
		if (htmlKit == null) htmlKit = new HTMLEditorKit();
		return htmlKit;
	}

	public static synchronized RTFEditorKit getRTFEditorKit() {
		if (rtfKit == null) rtfKit = new RTFEditorKit();
		return rtfKit;
	}

	// Components =====================================================================

	/** The color as a plain Color, or the default when there is none. */
	public static Color getColor(Color c, Color def) {
		if (c == null) return def;
		return new Color(c.getRGB(), true);
	}

	/** The panel background, a little darker. */
	public static Color getDarkenedBackgroundColor() {
		Color c = UIManager.getColor("Panel.background");
		if (c == null) c = new Color(238, 238, 238);
		return new Color(c.getRed() * 9 / 10, c.getGreen() * 9 / 10, c.getBlue() * 9 / 10);
	}

	/** The icon in gray, as a disabled button shows it. */
	public static ImageIcon getDisabledIcon(ImageIcon icon) {
		return new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
	}

	/** The size of the look and feel's label font. */
	public static float getDialogFontSize() {
		Font f = UIManager.getFont("Label.font");
		return f == null ? 12f : f.getSize2D();
	}

	public static Frame getFrameAncestor(Component c) {
		while (c != null && !(c instanceof Frame)) {
			c = c.getParent();
		}
		return (Frame) c;
	}

	/** Draws a soft ring in the selection color around the shape. */
	public static void paintFocus(Graphics2D g, Shape s) {
		Color c = UIManager.getColor("textHighlight");
		if (c == null) c = new Color(100, 150, 230);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int w = 5; w >= 1; w -= 2) {
			g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 / (w + 1)));
			g2.setStroke(new BasicStroke(w));
			g2.draw(s);
		}
		g2.dispose();
	}

	/** Enables or disables c and everything in it. */
	public static void setEnabled(Component c, boolean b) {
		setEnabled(c, b, new Component[0]);
	}

	/** Enables or disables c and everything in it, except the components listed. */
	public static void setEnabled(Component c, boolean b, Component[] except) {
		for (int i = 0; i < except.length; i++) {
			if (except[i] == c) return;
		}
		c.setEnabled(b);
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				setEnabled(children[i], b, except);
			}
		}
	}

	/** Enables or disables the items of the menu (and its submenus) that run the action. */
	public static void setEnabled(JMenu menu, Action action, boolean b) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item == null) continue;
			if (item.getAction() == action) item.setEnabled(b);
			if (item instanceof JMenu) setEnabled((JMenu) item, action, b);
		}
	}

	/** Selects or deselects the items of the menu (and its submenus) that run the action. */
	public static void setSelected(JMenu menu, Action action, boolean b) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item == null) continue;
			if (item.getAction() == action) item.setSelected(b);
			if (item instanceof JMenu) setSelected((JMenu) item, action, b);
		}
	}

	/** Adds the listener to every item of the menu and its submenus. */
	public static void addActionListener(JMenu menu, ActionListener l) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item == null) continue;
			if (item instanceof JMenu) addActionListener((JMenu) item, l);
			else item.addActionListener(l);
		}
	}

	/** Gives all the buttons in the components (searched in depth) the size of the largest. */
	public static void equalizeButtons(JComponent[] c) {
		java.util.Vector buttons = new java.util.Vector();
		for (int i = 0; i < c.length; i++) {
			collectButtons(c[i], buttons);
		}
		int w = 0, h = 0;
		for (int i = 0; i < buttons.size(); i++) {
			AbstractButton b = (AbstractButton) buttons.get(i);
			b.setPreferredSize(null);
			Dimension d = b.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		for (int i = 0; i < buttons.size(); i++) {
			AbstractButton b = (AbstractButton) buttons.get(i);
			b.setPreferredSize(new Dimension(w, h));
			b.setMinimumSize(new Dimension(w, h));
		}
	}

	private static void collectButtons(Component c, java.util.Vector v) {
		if (c instanceof AbstractButton) {
			v.add(c);
		} else if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				collectButtons(children[i], v);
			}
		}
	}

	/**
	 * Sets the background of c and of the panels, tool bars, viewports and labels inside it.
	 * Untintable components inside it, and what they hold, are left alone.
	 */
	public static void tintPanel(Container c, Color color) {
		c.setBackground(color);
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Untintable) continue;
			if (children[i] instanceof JPanel || children[i] instanceof JToolBar || children[i] instanceof JViewport
					|| children[i] instanceof javax.swing.JScrollPane) {
				tintPanel((Container) children[i], color);
			} else if (children[i] instanceof JLabel || children[i] instanceof javax.swing.JCheckBox
					|| children[i] instanceof javax.swing.JRadioButton) {
				children[i].setBackground(color);
			}
		}
	}
}
