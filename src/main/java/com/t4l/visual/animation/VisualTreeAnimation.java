package com.t4l.visual.animation;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioTrack;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * The document of the animation program: a canvas group holding the frames, followed by the
 * audio tracks that play along with them.
 */
public class VisualTreeAnimation extends DocumentNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String STRICT_RULES_KEY = "strict rules";

	/** The size frames are rendered at while they play; null plays them at their own size. */
	public static Dimension playbackImageSize;

	/** A new animation: an empty frame group and the given number of audio tracks. */
	public VisualTreeAnimation(int audioTracks) {
		setStrictRules(true);
		add(new VisualCanvasGroup(true));
		for (int i = 0; i < audioTracks; i++) {
			add(new AudioTrack());
		}
	}

	public VisualTreeAnimation(StaxDocumentReader docReader, Hashtable resources, FeedbackMonitor pm) {
		loadKeys(docReader, resources);
		try {
			while (docReader.hasNext()) {
				XMLEvent event = docReader.nextEvent();
				if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("child")) {
					String type = XMLUtils.getAttribute(event, "type", "");
					if (type.equals("chapter")) {
						add(new VisualCanvasGroup(docReader, resources, null, true, pm, null));
					} else if (type.equals("audiotrack")) {
						add(new AudioTrack(docReader, resources, pm));
					}
				}
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		if (pm != null && pm.isCancelled()) throw new UserCancelledException();
		proofGroup();
	}

	public VisualTreeAnimation(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		if (tag.getTag("document") != null) tag = tag.getTag("document");
		loadKeys(tag, resources);
		for (int a = 0; a < tag.getTagCount(); a++) {
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
			XMLTag t = tag.getTag(a);
			if (!t.getName().equalsIgnoreCase("child")) continue;
			XMLTag type = t.getTag("type");
			if (type == null) continue;
			if (type.getValue().equals("chapter")) {
				add(new VisualCanvasGroup(t, resources, null, true, pm, null));
			} else if (type.getValue().equals("audiotrack")) {
				add(new AudioTrack(t, resources, true, pm));
			}
		}
		proofGroup();
	}

	/** The frames always come first, in one group. */
	private void proofGroup() {
		if (getChildCount() == 0 || !(getChildAt(0) instanceof VisualCanvasGroup)) {
			insert(new VisualCanvasGroup(true), 0);
		}
	}

	public String getXMLObjectType() {
		return "movie";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public DocumentNode cloneNode() {
		VisualTreeAnimation a = new VisualTreeAnimation(0);
		a.assign(this, true);
		return a;
	}

	/**
	 * Takes the values and children of the other animation: copies of them, or with cloneChildren
	 * false the children themselves, which leave the other animation. The frame group stays the
	 * same object, since the window keeps showing it: it takes the values and frames of the other's.
	 */
	public void assign(VisualTreeAnimation other, boolean cloneChildren) {
		VisualCanvasGroup group = getVisualRoot();
		DocumentNode[] old = getChildArray();
		for (int i = 1; i < old.length; i++) {
			remove(old[i]);
		}
		assignValues(other, true);
		DocumentNode[] c = other.getChildArray();
		for (int i = 0; i < c.length; i++) {
			DocumentNode n = cloneChildren ? c[i].cloneNode() : c[i];
			if (!cloneChildren) other.remove(n);
			if (i == 0 && n instanceof VisualCanvasGroup) {
				group.assignValues(n, true, false);
				group.replaceAll(n.getChildArray(), n.getChildCount());
			} else {
				add(n);
			}
		}
	}

	/**
	 * With strict rules the animation takes only audio tracks after its frame group; without them
	 * it also takes other groups (an animation being added to another one).
	 */
	public void setStrictRules(boolean b) {
		setValue(STRICT_RULES_KEY, Boolean.valueOf(b));
	}

	public boolean isStrictRules() {
		return getBooleanValue(STRICT_RULES_KEY, true, false);
	}

	public boolean canAcceptChild(DocumentNode n) {
		if (n instanceof AudioTrack) return true;
		if (n instanceof VisualCanvasGroup) {
			return !isStrictRules() || getChildCount() == 0 || !(getChildAt(0) instanceof VisualCanvasGroup);
		}
		return false;
	}

	/** The group holding the frames. */
	public VisualCanvasGroup getVisualRoot() {
		return (VisualCanvasGroup) getChildAt(0);
	}

	public int getAudioTrackCount() {
		int n = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AudioTrack) n++;
		}
		return n;
	}

	public AudioTrack getAudioTrack(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AudioTrack && index-- == 0) return (AudioTrack) getChildAt(i);
		}
		throw new IndexOutOfBoundsException("There is no audio track " + index + ".");
	}

	/**
	 * The animation as exporters see it, at the document's size: a still canvas is one frame,
	 * lasting as long as the canvas; an animated one is a frame for each 1/"Frames.transitionRate"
	 * of a second of it, painted at the tick the player shows then.
	 */
	public class ExportableAnimation implements BricAwareAnimation {
		/** Each frame: its canvas, and its start and end in seconds from the canvas's start. */
		private Object[][] getFrames() {
			VisualCanvas[] c = getVisualRoot().getAllCanvases();
			int rate = PreferenceManager.roaming == null ? 24 : PreferenceManager.roaming.getInt("Frames.transitionRate", 24);
			Vector v = new Vector();
			for (int i = 0; i < c.length; i++) {
				double d = c[i].getDuration();
				int n = c[i].isAnimated() ? Math.max(1, (int) Math.round(d * rate)) : 1;
				for (int k = 0; k < n; k++) {
					v.add(new Object[] { c[i], new Double(d * k / n), new Double(d * (k + 1) / n) });
				}
			}
			return (Object[][]) v.toArray(new Object[v.size()][]);
		}

		private double getTime(int which, int part) {
			return ((Double) getFrames()[which][part]).doubleValue();
		}

		public String getName() {
			return VisualTreeAnimation.this.getName();
		}

		public int getWidth() {
			return getVisualRoot().getWidth();
		}

		public int getHeight() {
			return getVisualRoot().getHeight();
		}

		public int getFrameCount() {
			return getFrames().length;
		}

		public int getFrameLength(int which, int timescale) {
			return (int) (getTime(which, 2) * timescale + 0.5) - (int) (getTime(which, 1) * timescale + 0.5);
		}

		public float getLength() {
			return (float) getVisualRoot().getDuration();
		}

		public int getPreferredTimeScale() {
			return 600;
		}

		public int getAudioTrackCount() {
			return VisualTreeAnimation.this.getAudioTrackCount();
		}

		public AudioTrack getAudioTrack(int index) {
			return VisualTreeAnimation.this.getAudioTrack(index);
		}

		/** The files of every audio entry on the tracks. */
		public File[] getAudioFiles() {
			Vector v = new Vector();
			for (int i = 0; i < getAudioTrackCount(); i++) {
				AudioTrack t = getAudioTrack(i);
				for (int k = 0; k < t.getAudioEntryCount(); k++) {
					File f = t.getAudioEntry(k).getFile();
					if (f != null && !v.contains(f)) v.add(f);
				}
			}
			return (File[]) v.toArray(new File[v.size()]);
		}

		/** For the Flash export, each frame is one still picture shown for the frame's length. */
		public int getBricAnimationCount() {
			return getFrameCount();
		}

		public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(final int index) {
			final BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			paint(g, index);
			g.dispose();
			return new BricAnimationGenerator.BricAnimation2DInstance(new StaticImageAnimation2D(),
					(float) (getTime(index, 2) - getTime(index, 1)), false) {
				public File[] getFiles() {
					return null;
				}

				public BufferedImage[] getImages() {
					return new BufferedImage[] { bi };
				}

				public void dispose() {
					bi.flush();
				}
			};
		}

		/** Paints the frame, scaled to the animation's size, with its canvas's pan and zoom. */
		public void paint(Graphics2D g, int index) {
			VisualCanvas vc = (VisualCanvas) getFrames()[index][0];
			float tick = vc.isAnimated() ? vc.getPercentForTime(getTime(index, 1)) : VisualComponent.DEFAULT_TICK;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHints(VisualComponent.getRenderingHints(true));
			g2.scale(((double) getWidth()) / Math.max(1, vc.getWidth()), ((double) getHeight()) / Math.max(1, vc.getHeight()));
			g2.clip(vc.getBounds());
			g2.transform(CanvasAnimationManager.getTransform(vc, tick));
			vc.paint(tick, g2, true);
			g2.dispose();
		}
	}
}
