package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.ds.DSMiddleMan;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.SimpleFileFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A member that plays a movie or an animated picture inside its bounds. The subclasses hold the
 * media (QuickTime, DirectShow, GIF frames, or nothing when the media can't be opened); this
 * class holds the playing state, the options saved with the member (looping, autoplay, showing
 * controls) and the file, and paints the current image with a row of controls under it.
 */
public abstract class VisualAnimationMember extends VisualMember implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ORIGINAL_FILE_KEY = "original file";
	public static final String BOUNDS_KEY = "bounds";
	public static final String LOOPING_KEY = "looping";
	public static final String AUTOPLAY_KEY = "autoplay";
	public static final String SHOW_CONTROLS_KEY = "show controls";

	/** The height of the row of controls painted under the picture. */
	public static final int CONTROLS_HEIGHT = 16;

	/** The movies QuickTime can play. */
	public static final SimpleFileFilter QT_FILE_FILTER = new SimpleFileFilter(
			new SuffixFileFilter(VisualQTAnimationMember.getSupportedFileTypes()), "QuickTime");

	/** Every file an animation member can be made from. */
	public static final SimpleFileFilter FILE_FILTER = new SimpleFileFilter(new SuffixFileFilter(getSupportedFileTypes()),
			Strings.Get("Tech4Learning.SupportedFiles"));

	/** The repaintable told when the picture changes. */
	protected transient Repaintable frame;

	private transient boolean running;
	private transient boolean paused;

	/** The clickable areas of the controls last painted: play, pause, stop. */
	protected transient Vector controlRects = new Vector();

	private transient BufferedImage brokenImage;

	protected VisualAnimationMember() {
	}

	/** Takes the values saved for the member. */
	protected VisualAnimationMember(Hashtable memberKeys) {
		Enumeration keys = memberKeys.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			setValue(key, memberKeys.get(key), true);
		}
		File file = fileOf(memberKeys);
		if (file != null) setOriginalFile(file);
	}

	private static String[] getSupportedFileTypes() {
		Vector v = new Vector();
		v.add("gif");
		String[] qt = VisualQTAnimationMember.getSupportedFileTypes();
		String[] ds = VisualDSAnimationMember.getSupportedFileTypes();
		for (int i = 0; i < qt.length; i++) {
			if (!v.contains(qt[i])) v.add(qt[i]);
		}
		for (int i = 0; i < ds.length; i++) {
			if (!v.contains(ds[i])) v.add(ds[i]);
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** Whether a member can be made from files of the type (a suffix such as "mov"). */
	public static boolean supportsReadingFileType(String type) {
		if (type == null) return false;
		type = type.toLowerCase();
		if (type.equals("gif")) return true;
		if (contains(VisualQTAnimationMember.getSupportedFileTypes(), type) && QTMiddleMan.isQTJavaWorking()) return true;
		return contains(VisualDSAnimationMember.getSupportedFileTypes(), type) && DSMiddleMan.isDSJavaWorking();
	}

	private static boolean contains(String[] s, String type) {
		for (int i = 0; i < s.length; i++) {
			if (s[i].equalsIgnoreCase(type)) return true;
		}
		return false;
	}

	public static boolean supportsFile(File file) {
		return file != null && supportsReadingFileType(MiscIO.getSuffix(file.getName()));
	}

	/**
	 * Makes the member that plays the file: GIF frames for a GIF, QuickTime where it works,
	 * otherwise DirectShow.
	 */
	public static VisualAnimationMember createMember(File file, Repaintable frame, Cancellable cancellable) throws Exception {
		String type = MiscIO.getSuffix(file.getName()).toLowerCase();
		if (type.equals("gif")) {
			return new VisualGIFAnimationMember(frame, file, cancellable);
		}
		if (contains(VisualQTAnimationMember.getSupportedFileTypes(), type) && QTMiddleMan.isQTJavaWorking()) {
			return new VisualQTAnimationMember(frame, file, cancellable);
		}
		if (contains(VisualDSAnimationMember.getSupportedFileTypes(), type) && DSMiddleMan.isDSJavaWorking()) {
			return new VisualDSAnimationMember(frame, file, cancellable);
		}
		throw new UnsupportedFileException(file.getName());
	}

	/** Downloads the movie and makes its member. */
	public static VisualAnimationMember createMember(AuthenticatingURL url, Repaintable frame, FeedbackMonitor pm) throws Exception {
		String s = url.toString();
		String name = s.substring(s.lastIndexOf('/') + 1);
		File dest = com.t4l.io.FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(name),
				MiscIO.getSuffix(name), true);
		dest = MiscIO.downloadURL(url, dest, pm);
		if (pm != null && pm.isCancelled()) throw new UserCancelledException();
		return createMember(dest, frame, pm);
	}

	/**
	 * Reads a member saved as an "animation": the kind that plays its file here, or a broken member
	 * that keeps the saved values when nothing can.
	 */
	public static VisualAnimationMember read(StaxDocumentReader docReader, Hashtable resources, FeedbackMonitor pm) {
		Hashtable keys = new Hashtable();
		DocumentNode.loadKeys(docReader, resources, keys);
		File file = fileOf(keys);
		String type = file == null ? "" : MiscIO.getSuffix(file.getName()).toLowerCase();
		try {
			if (type.equals("gif")) return new VisualGIFAnimationMember(keys, pm);
			if (QTMiddleMan.isQTJavaWorking() && contains(VisualQTAnimationMember.getSupportedFileTypes(), type)) {
				return new VisualQTAnimationMember(keys, pm);
			}
			if (DSMiddleMan.isDSJavaWorking() && contains(VisualDSAnimationMember.getSupportedFileTypes(), type)) {
				return new VisualDSAnimationMember(keys, pm);
			}
		} catch (UserCancelledException e) {
			throw e;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return new VisualBrokenAnimationMember(keys, pm);
	}

	public static VisualAnimationMember read(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		Hashtable keys = new Hashtable();
		DocumentNode.loadKeys(tag, resources, keys);
		File file = fileOf(keys);
		String type = file == null ? "" : MiscIO.getSuffix(file.getName()).toLowerCase();
		try {
			if (type.equals("gif")) return new VisualGIFAnimationMember(keys, pm);
			if (QTMiddleMan.isQTJavaWorking() && contains(VisualQTAnimationMember.getSupportedFileTypes(), type)) {
				return new VisualQTAnimationMember(tag, resources, pm);
			}
			if (DSMiddleMan.isDSJavaWorking() && contains(VisualDSAnimationMember.getSupportedFileTypes(), type)) {
				return new VisualDSAnimationMember(tag, resources, pm);
			}
		} catch (UserCancelledException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new VisualBrokenAnimationMember(tag, resources, pm);
	}

	private static File fileOf(Hashtable keys) {
		Object url = keys.get("animation");
		if (url instanceof URL && url.toString().startsWith("file:")) return MiscFile.getFile((URL) url);
		Object f = keys.get(ORIGINAL_FILE_KEY);
		return f instanceof File ? (File) f : null;
	}

	public String getXMLObjectType() {
		return "animation";
	}

	/** The file goes into the document as a resource, under "animation", where the readers find it. */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		File f = getOriginalFile();
		Object url = getValue("animation");
		if (f != null) {
			writer.writeStartElement("property");
			writer.writeAttribute("key", "animation");
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(rm.addUniqueResource(f.getName(), new FileResourceWriter(f)));
			writer.writeEndElement();
			setValue(ORIGINAL_FILE_KEY, null, true);
			setValue("animation", null, true);
		}
		super.outputXML(writer, rm);
		setValue(ORIGINAL_FILE_KEY, f, true);
		setValue("animation", url, true);
	}

	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		File f = getOriginalFile();
		Object url = getValue("animation");
		if (f != null) {
			String resourceName = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			out.println(offset + "<key>animation</key>\n" + offset + "<resource type=\"url\">" + resourceName + "</resource>");
			setValue(ORIGINAL_FILE_KEY, null, true);
			setValue("animation", null, true);
		}
		super.outputXML(out, offset, rm);
		setValue(ORIGINAL_FILE_KEY, f, true);
		setValue("animation", url, true);
	}

	// PRAGMA MARK: media

	public abstract BufferedImage getCurrentImage();

	/** The time shown, in the member's preferred time scale. */
	public abstract int getCurrentTime();

	public abstract void setTime(int time);

	/** A small picture of the kind of media, shown where no picture can be. */
	public abstract BufferedImage getMediaTypeImage();

	public abstract void start();

	public abstract void stop();

	public abstract void pause();

	public abstract boolean canAdjustFps();

	public abstract void setFps(int fps);

	public abstract AudioTrack getAudioTrack(int index);

	public abstract int getAudioTrackCount();

	public abstract int getFrameCount();

	public abstract int getFrameLength(int which, int timescale);

	/** The length in seconds. */
	public abstract double getLength();

	public abstract int getPreferredTimeScale();

	public abstract boolean isFrameAlphaEnabled(int frame);

	/** Paints the picture at the time; returns the areas painted, or null. */
	public abstract Rectangle[] paint(Graphics2D g, float time);

	public void setRepaintable(Repaintable r) {
		super.setRepaintable(r);
		frame = r;
	}

	/** Asks the repaintable to paint the member again. */
	protected void needToRepaint() {
		Repaintable r = frame != null ? frame : getRepaintable();
		if (r != null) r.repaint(this);
	}

	public File getOriginalFile() {
		return (File) getValue(ORIGINAL_FILE_KEY);
	}

	public void setOriginalFile(File f) {
		setValue(ORIGINAL_FILE_KEY, f, true);
	}

	/** The file played. */
	public File getFile() {
		return getOriginalFile();
	}

	public boolean isRunning() {
		return running;
	}

	protected void setRunning(boolean b) {
		running = b;
	}

	public boolean isPaused() {
		return paused;
	}

	protected void setPaused(boolean b) {
		paused = b;
	}

	public boolean isLooping() {
		return getBooleanValue(LOOPING_KEY, false, false);
	}

	public boolean isAutoplay() {
		return getBooleanValue(AUTOPLAY_KEY, true, false);
	}

	public boolean isShowingControls() {
		return getBooleanValue(SHOW_CONTROLS_KEY, true, false);
	}

	// PRAGMA MARK: geometry

	public Rectangle2D getBounds(boolean applyTransform, boolean considerClipping) {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		r = r == null ? new Rectangle2D.Double() : (Rectangle2D) r.clone();
		return applyTransform ? getTransform().createTransformedShape(r).getBounds2D() : r;
	}

	public Shape getUntransformedOutline(boolean includeStroke) {
		return getBounds(false, false);
	}

	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) dest = new GeneralPath();
		else dest.reset();
		dest.append(getBounds(false, false), false);
		return dest;
	}

	public void setUntransformedBounds(Rectangle2D r) {
		if (isLocked()) return;
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		setDirty(true);
	}

	public void translateMember(double dx, double dy) {
		if (isLocked()) return;
		Rectangle2D r = getBounds(false, false);
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, r);
	}

	// PRAGMA MARK: painting

	/** The current picture in the bounds, and the controls along the bottom if shown. */
	public void paintMember(float tick, Graphics2D g) {
		Rectangle2D r = getBounds(false, false);
		BufferedImage bi = getCurrentImage();
		if (bi != null) {
			VisualComponent.drawImage(g, bi, r, null);
		}
		if (isShowingControls() && r.getHeight() > CONTROLS_HEIGHT) {
			BufferedImage controls = drawControlsImage((int) r.getWidth(), CONTROLS_HEIGHT, true);
			g.drawImage(controls, (int) r.getX(), (int) (r.getMaxY() - CONTROLS_HEIGHT), null);
		}
	}

	/**
	 * Draws play, pause and stop buttons; when enabled their areas (relative to the image) are
	 * kept in controlRects.
	 */
	protected BufferedImage drawControlsImage(int width, int height, boolean enabled) {
		BufferedImage bi = new BufferedImage(Math.max(1, width), height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0, 0, 0, 150));
		g.fillRect(0, 0, width, height);
		g.setColor(enabled ? Color.white : Color.gray);
		if (controlRects == null) controlRects = new Vector();
		controlRects.clear();
		for (int i = 0; i < 3; i++) {
			Rectangle b = new Rectangle(4 + i * (height + 4), 2, height - 4, height - 4);
			if (i == 0) {
				g.fillPolygon(new int[] { b.x, b.x + b.width, b.x }, new int[] { b.y, b.y + b.height / 2, b.y + b.height }, 3);
			} else if (i == 1) {
				g.fillRect(b.x, b.y, b.width / 3, b.height);
				g.fillRect(b.x + 2 * b.width / 3, b.y, b.width / 3, b.height);
			} else {
				g.fillRect(b.x, b.y, b.width, b.height);
			}
			if (enabled) controlRects.add(b);
		}
		g.dispose();
		return bi;
	}

	/**
	 * The control under the point (in the member's parent's coordinates): 0 play, 1 pause,
	 * 2 stop, or -1.
	 */
	public int getControlAt(java.awt.geom.Point2D p) {
		if (!isShowingControls() || controlRects == null) return -1;
		java.awt.geom.Point2D q;
		try {
			q = getTransform().inverseTransform(p, null);
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			return -1;
		}
		Rectangle2D r = getBounds(false, false);
		double x = q.getX() - r.getX(), y = q.getY() - (r.getMaxY() - CONTROLS_HEIGHT);
		for (int i = 0; i < controlRects.size(); i++) {
			if (((Rectangle) controlRects.get(i)).contains(x, y)) return i;
		}
		return -1;
	}

	/** A picture of the member's size showing that its media can't be played. */
	protected BufferedImage getBrokenCurrentImage() {
		Rectangle2D r = getBounds(false, false);
		int w = Math.max(1, (int) r.getWidth()), h = Math.max(1, (int) r.getHeight());
		if (brokenImage == null || brokenImage.getWidth() != w || brokenImage.getHeight() != h) {
			brokenImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = brokenImage.createGraphics();
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.gray);
			g.setStroke(new BasicStroke(2));
			g.drawRect(1, 1, w - 2, h - 2);
			BufferedImage icon = getMediaTypeImage();
			if (icon != null) {
				g.drawImage(icon, (w - icon.getWidth()) / 2, (h - icon.getHeight()) / 2, null);
			}
			g.dispose();
		}
		return brokenImage;
	}

	/** Marks the member as broken: a red cross over its bounds. */
	protected void paintBrokenMember(Graphics2D g) {
		Rectangle2D r = getBounds(false, false);
		g.setColor(Color.red);
		g.setStroke(new BasicStroke(2));
		g.draw(new java.awt.geom.Line2D.Double(r.getX(), r.getY(), r.getMaxX(), r.getMaxY()));
		g.draw(new java.awt.geom.Line2D.Double(r.getMaxX(), r.getY(), r.getX(), r.getMaxY()));
	}
}
