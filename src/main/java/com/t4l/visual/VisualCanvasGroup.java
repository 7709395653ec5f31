package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * An ordered group of canvases: the frames of an animation (one after another in time) or the
 * pages of a site. Groups may hold groups; the canvases are counted depth first.
 */
public class VisualCanvasGroup extends DocumentNode implements Serializable, TimelineTrack {

	private static final long serialVersionUID = 1L;

	private static final String STRICT_RULES_KEY = "strict rules";

	/**
	 * @param strictRules when true the group takes only canvases and canvas groups as children.
	 */
	public VisualCanvasGroup(boolean strictRules) {
		setStrictRules(strictRules);
	}

	/**
	 * Reads a group from the element the reader stands on.
	 *
	 * @param thumbnailSize when not null, each canvas read renders its thumbnail at this size.
	 * @param loadErrors if not null, receives the exceptions of the children that failed.
	 */
	public VisualCanvasGroup(StaxDocumentReader docReader, Hashtable resources, Dimension thumbnailSize,
			boolean printExceptions, FeedbackMonitor pm, Vector loadErrors) {
		loadKeys(docReader, resources);
		try {
			while (docReader.hasNext()) {
				XMLEvent event = docReader.nextEvent();
				if (event.isStartElement()) {
					if (event.asStartElement().getName().getLocalPart().equals("child")) {
						String type = com.t4l.xml.XMLUtils.getAttribute(event, "type", null);
						try {
							if ("chapter".equals(type)) {
								add(new VisualCanvasGroup(docReader, resources, thumbnailSize, printExceptions, pm, loadErrors));
							} else {
								DocumentNode[] n = VisualComponent.createVisualComponent(docReader, resources, printExceptions, false, pm);
								for (int i = 0; n != null && i < n.length; i++) {
									add(n[i]);
									if (thumbnailSize != null && n[i] instanceof VisualCanvas) {
										((VisualCanvas) n[i]).getThumbnail(null, thumbnailSize, false);
									}
								}
							}
						} catch (UserCancelledException e) {
							throw e;
						} catch (RuntimeException e) {
							if (printExceptions) e.printStackTrace();
							if (loadErrors != null) loadErrors.add(e);
						}
					}
					continue;
				}
				if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("child")) {
					break;
				}
			}
		} catch (XMLStreamException e) {
			if (printExceptions) e.printStackTrace();
			if (loadErrors != null) loadErrors.add(e);
		}
		if (pm != null && pm.isCancelled()) throw new UserCancelledException();
	}

	public VisualCanvasGroup(XMLTag tag, Hashtable resources, Dimension thumbnailSize,
			boolean printExceptions, FeedbackMonitor pm, Vector loadErrors) {
		if (tag.getTag("document") != null) tag = tag.getTag("document");
		loadKeys(tag, resources);
		for (int a = 0; a < tag.getTagCount(); a++) {
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
			XMLTag t = tag.getTag(a);
			if (!t.getName().equalsIgnoreCase("child")) continue;
			try {
				XMLTag type = t.getTag("type");
				if (type != null && type.getValue().equals("chapter")) {
					add(new VisualCanvasGroup(t, resources, thumbnailSize, printExceptions, pm, loadErrors));
				} else {
					VisualComponent[] c = VisualComponent.createVisualComponent(t, resources, printExceptions, pm);
					for (int i = 0; c != null && i < c.length; i++) {
						add(c[i]);
						if (thumbnailSize != null && c[i] instanceof VisualCanvas) {
							((VisualCanvas) c[i]).getThumbnail(null, thumbnailSize, false);
						}
					}
				}
			} catch (UserCancelledException e) {
				throw e;
			} catch (RuntimeException e) {
				if (printExceptions) e.printStackTrace();
				if (loadErrors != null) loadErrors.add(e);
			}
		}
	}

	/**
	 * Makes one canvas of the given size per frame of the animation, each holding the frame as an
	 * image and lasting as long as the frame.
	 *
	 * @param background the canvases' background, white when null.
	 * @param name the group's name, or null to leave it unnamed.
	 */
	public VisualCanvasGroup(Animation animation, FeedbackMonitor pm, Dimension size, Color background,
			String name, boolean strictRules) {
		this(strictRules);
		if (name != null) setName(name);
		if (size == null) size = new Dimension(animation.getWidth(), animation.getHeight());
		int count = animation.getFrameCount();
		if (pm != null) {
			pm.setIndeterminate(false);
			pm.setMaximum(count);
		}
		for (int i = 0; i < count; i++) {
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
			BufferedImage bi = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			animation.paint(g, i);
			g.dispose();
			VisualCanvas vc = new VisualCanvas(background == null ? Color.white : background, size.width, size.height);
			VisualImage vi = new VisualImage(bi);
			double ratio = Math.min(((double) size.width) / bi.getWidth(), ((double) size.height) / bi.getHeight());
			vi.setBounds(new java.awt.geom.Rectangle2D.Double(0, 0, bi.getWidth() * ratio, bi.getHeight() * ratio));
			vc.add(vi, true);
			vc.setTimeScale(600);
			vc.setCadence(animation.getFrameLength(i, 600));
			add(vc);
			if (pm != null) pm.setProgress(i + 1);
		}
	}

	public String getXMLObjectType() {
		return "chapter";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(DocumentNode n) {
		if (!isStrictRules()) return super.canAcceptChild(n);
		return n instanceof VisualCanvas || n instanceof VisualCanvasGroup;
	}

	public boolean isStrictRules() {
		return getBooleanValue(STRICT_RULES_KEY, false, false);
	}

	public void setStrictRules(boolean b) {
		setValue(STRICT_RULES_KEY, Boolean.valueOf(b));
	}

	public DocumentNode cloneNode() {
		VisualCanvasGroup g = new VisualCanvasGroup(isStrictRules());
		g.assignValues(this, true);
		for (int i = 0; i < getChildCount(); i++) {
			g.add(getChildAt(i).cloneNode());
		}
		return g;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}

	// PRAGMA MARK: canvases

	/** All canvases in this group and its subgroups, depth first. */
	public VisualCanvas[] getAllCanvases() {
		Vector v = new Vector();
		collect(this, v);
		return (VisualCanvas[]) v.toArray(new VisualCanvas[v.size()]);
	}

	private static void collect(DocumentNode n, Vector v) {
		for (int i = 0; i < n.getChildCount(); i++) {
			DocumentNode c = n.getChildAt(i);
			if (c instanceof VisualCanvas) {
				v.add(c);
			} else if (c instanceof VisualCanvasGroup) {
				collect(c, v);
			}
		}
	}

	public VisualCanvas[] getCanvases() {
		return getAllCanvases();
	}

	public Iterator getCanvasIterator() {
		Vector v = new Vector();
		collect(this, v);
		return v.iterator();
	}

	public int getCanvasCount() {
		return getAllCanvases().length;
	}

	public VisualCanvas getCanvas(int index) {
		VisualCanvas[] c = getAllCanvases();
		if (index < 0 || index >= c.length) return null;
		return c[index];
	}

	public int getIndexOfCanvas(VisualCanvas vc) {
		VisualCanvas[] c = getAllCanvases();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == vc) return i;
		}
		return -1;
	}

	public VisualCanvas getFirstCanvas() {
		return getCanvas(0);
	}

	public VisualCanvas getLastCanvas() {
		return getCanvas(getCanvasCount() - 1);
	}

	public VisualCanvas getNextCanvas(VisualCanvas vc) {
		int i = getIndexOfCanvas(vc);
		return i == -1 ? null : getCanvas(i + 1);
	}

	public VisualCanvas getPreviousCanvas(VisualCanvas vc) {
		int i = getIndexOfCanvas(vc);
		return i == -1 ? null : getCanvas(i - 1);
	}

	public boolean containsGroups() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualCanvasGroup) return true;
		}
		return false;
	}

	public void clearThumbnails() {
		VisualCanvas[] c = getAllCanvases();
		for (int i = 0; i < c.length; i++) {
			c[i].clearThumbnails();
		}
	}

	/** The size of the first canvas, or 0. */
	public int getWidth() {
		VisualCanvas c = getFirstCanvas();
		return c == null ? 0 : c.getWidth();
	}

	public int getHeight() {
		VisualCanvas c = getFirstCanvas();
		return c == null ? 0 : c.getHeight();
	}

	// PRAGMA MARK: timing

	/** The sum of the canvases' durations, in seconds. */
	public double getDuration() {
		VisualCanvas[] c = getAllCanvases();
		double d = 0;
		for (int i = 0; i < c.length; i++) {
			d += c[i].getDuration();
		}
		return d;
	}

	/** Seconds from the start of this group to the start of its child at index. */
	public double getStartTimeOfChild(int index) {
		double t = 0;
		for (int i = 0; i < index; i++) {
			t += getDurationOfChild(i);
		}
		return t;
	}

	/** The seconds its child at index, a canvas or a group of them, lasts. */
	public double getDurationOfChild(int index) {
		DocumentNode n = getChildAt(index);
		if (n instanceof VisualCanvasGroup) return ((VisualCanvasGroup) n).getDuration();
		if (n instanceof VisualCanvas) return ((VisualCanvas) n).getDuration();
		return 0;
	}

	/** Seconds from the start of this group to the start of the canvas, or -1 if it is not here. */
	public double getStartTimeOfCanvas(VisualCanvas vc) {
		VisualCanvas[] c = getAllCanvases();
		double t = 0;
		for (int i = 0; i < c.length; i++) {
			if (c[i] == vc) return t;
			t += c[i].getDuration();
		}
		return -1;
	}

	/** Seconds from the start of this group to the start of the subgroup, or -1 if it is not here. */
	public double getStartTimeOfGroup(VisualCanvasGroup g) {
		if (g == this) return 0;
		VisualCanvas[] c = g.getAllCanvases();
		if (c.length > 0) return getStartTimeOfCanvas(c[0]);
		double t = 0;
		for (int i = 0; i < getChildCount(); i++) {
			DocumentNode n = getChildAt(i);
			if (n == g) return t;
			if (n instanceof VisualCanvasGroup) {
				double s = ((VisualCanvasGroup) n).getStartTimeOfGroup(g);
				if (s >= 0) return t + s;
				t += ((VisualCanvasGroup) n).getDuration();
			} else if (n instanceof VisualCanvas) {
				t += ((VisualCanvas) n).getDuration();
			}
		}
		return -1;
	}

	/** The canvas showing at the time (seconds from the start of this group), or null past the end. */
	public VisualCanvas getCanvasAtTime(double time) {
		if (time < 0) return null;
		VisualCanvas[] c = getAllCanvases();
		double t = 0;
		for (int i = 0; i < c.length; i++) {
			t += c[i].getDuration();
			if (time < t) return c[i];
		}
		return null;
	}
}
