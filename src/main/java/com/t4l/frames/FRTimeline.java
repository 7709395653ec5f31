/*
 * Specializes the generic timeline for the frames window: it supplies an icon per entry, shows an
 * edit popup over entries, and changes painting while the window's controller is playing. Canvas
 * thumbnails are cached in canvasIcons by canvas ID. The listener that the constructor registers
 * on the action manager drops those entries when a visual, duration or reorder action touches a
 * canvas or one of its members, and getIconForEntry rebuilds them on the next paint. The inner UI
 * class checks the same playing state to skip selection highlighting, repaint only a strip around
 * the thumb and keep cached row images.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MimicMenuItem;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetDurationAction;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;

public class FRTimeline extends JTimeline {

	FRWindow f;
	/**
	 * Held with its concrete type so the listener and startPlayRepaint can call its methods
	 * directly.
	 */
	FRBasicTimelineUI ui;

	public FRTimeline(	final FRWindow w,
						ListModel tracks,
						int limitingIndex,
						int fps,
						SelectionModel selectionModel,
						DocumentEditor docEditor,
						ActionManager actionManager)
	{
		super(tracks, limitingIndex, fps, selectionModel, docEditor);
		f = w;

		// The UI is created after super so it can take this timeline; ticks and labels are drawn
		// above the tracks, not below.
		ui = new FRBasicTimelineUI(f, this, selectionModel);

		ui.setDrawTicksAndLabelsBelow(false);

		this.setUI(ui);

		// Actions are ignored unless they are visual, a duration change or a reorder, so other
		// edits leave thumbnails and timing untouched.
		actionManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!(e.getSource() instanceof Action))
					return;
				Action action = (Action) e.getSource();
				if (!action.isVisual() && !(action instanceof SetDurationAction) && !(action instanceof ReorderAction))
					return;

				// This first pass abandons the whole update if any changed node is an unfinished
				// shape or a text box still being edited, so nothing is rebuilt mid-gesture;
				// canvases met before that node have already lost their cached icon.
				DocumentNode[] nodes = action.getChangedObjects(false);
				for (int i = 0; i < nodes.length; i++) {
					if (nodes[i] instanceof VisualShape) {
						if (!((VisualShape) nodes[i]).isFinished()) {
							return; // shape still being drawn
						}
					} else if (nodes[i] instanceof VisualTextBox) {
						if (((VisualTextBox) nodes[i]).isEditing()) {
							return; // text still being edited
						}
					} else if (nodes[i] instanceof VisualCanvas) {
						VisualCanvas vc = (VisualCanvas) nodes[i];
						Long ID = new Long(vc.getID());
						canvasIcons.remove(ID);
					}
				}

				// Duration and reorder changes move entries along the time axis, so the whole
				// timeline is told the time changed instead of repainting single canvases.
				if (action instanceof SetDurationAction || action instanceof ReorderAction) {
					notifyTimeChanged();
				} else {
					// For other visual actions, each changed canvas, or the canvas owning a
					// changed member, loses its cached icon and is repainted; a canvas reached
					// through two members is evicted and repainted twice.
					for (int i = 0; i < nodes.length; i++) {
						DocumentNode vc = null;
						if (nodes[i] instanceof VisualCanvas) {
							vc = (VisualCanvas) nodes[i];
						} else if (nodes[i] instanceof VisualMember) {
							vc = ((VisualMember) nodes[i]).getCanvas();
						}
						if (vc != null) {
							Long ID = new Long(vc.getID());
							canvasIcons.remove(ID);
							ui.repaint(vc);
						}
					}
				}
			}
		});
	}

	/**
	 * Built lazily on the first right-click over an entry and reused afterwards.
	 */
	JPopupMenu popup;
	MimicMenuItem cutItem;
	MimicMenuItem copyItem;
	MimicMenuItem pasteItem;
	MimicMenuItem deleteItem;
	MimicMenuItem duplicateItem;

	/**
	 * Returns false and shows nothing when the click hits no entry, leaving the event to the
	 * caller; each mirror item is refreshed from its window menu item before every show.
	 */
	public boolean showContextualMenu(MouseEvent e) {
		Object obj = getObjectAt(e.getX(), e.getY());
		if (obj == null)
			return false;

		if (popup == null) {
			cutItem = new MimicMenuItem(f.cutItem, false);
			copyItem = new MimicMenuItem(f.copyItem, false);
			pasteItem = new MimicMenuItem(f.pasteItem, false);
			deleteItem = new MimicMenuItem(f.deleteItem, false);
			duplicateItem = new MimicMenuItem(f.duplicateItem, false);
			popup = new JPopupMenu();
			popup.add(cutItem);
			popup.add(copyItem);
			popup.add(pasteItem);
			popup.add(deleteItem);
			popup.add(duplicateItem);
		}

		cutItem.update();
		copyItem.update();
		pasteItem.update();
		deleteItem.update();
		duplicateItem.update();

		popup.show(this, e.getX(), e.getY());
		return true;
	}

	/**
	 * Source icons for non-thumbnail entries; the static _2 fields below hold translucent copies
	 * made on first use and shared by every timeline instance.
	 */
	private static final Icon
		BLANK_FRAME_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineBlankFrame.png"),
		GROUP_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineGroup.png"),
		IMAGE_FRAME_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineImageFrame.png"),
		TRANSITION_GROUP_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineTransitionGroup.png"),
		AUDIO_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineAudio.png");

	private static Icon
		BLANK_FRAME_ICON_2,
		GROUP_ICON_2,
		IMAGE_FRAME_ICON_2,
		AUDIO_ICON_2,
		TRANSITION_GROUP_ICON_2;

	/**
	 * Returns a new icon of the same size, with the source painted at 70% opacity onto a
	 * transparent ARGB image.
	 */
	private Icon filter(Icon icon, DocumentNode n) {
		getUI().getEntryColors(n);

		BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .7f));
		icon.paintIcon(this, g, 0, 0);
		g.dispose();
		return new ImageIcon(bi);
	}

	/**
	 * Maps Long canvas IDs to the last thumbnail icon built for that canvas; entries are removed
	 * by the action listener, for dirty canvases, and all at once by reset.
	 */
	Hashtable canvasIcons = new Hashtable();

	/**
	 * Returns null for any node that is not audio, a group, a transition canvas or a canvas.
	 */
	public Icon getIconForEntry(DocumentNode n) {
		if (n instanceof AudioEntry) {
			if (AUDIO_ICON_2 == null) {
				AUDIO_ICON_2 = filter(AUDIO_ICON, n);
			}
			return AUDIO_ICON_2;
		} else if (n instanceof VisualCanvasGroup || n instanceof TransitionCanvas) {
			// A group is shown as a transition group when its transition property's string form is
			// "true"; a TransitionCanvas always is.
			Object obj = n.getValue(Frames.TRANSITION_PROPERTY);
			if (!(n instanceof TransitionCanvas) && (obj == null || !obj.toString().equals("true"))) {
				if (GROUP_ICON_2 == null)
					GROUP_ICON_2 = filter(GROUP_ICON, n);
				return GROUP_ICON_2;
			} else {
				if (TRANSITION_GROUP_ICON_2 == null)
					TRANSITION_GROUP_ICON_2 = filter(TRANSITION_GROUP_ICON, n);
				return TRANSITION_GROUP_ICON_2;
			}
		} else if (n instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas) n;

			// In low resolution mode no thumbnail is made and the canvas falls through to the
			// blank or image placeholder.
			if (!Application.LOW_RESOLUTION_MODE) {
				Long ID = new Long(vc.getID());

				// A dirty canvas discards its cached icon; a clean one reuses it only while
				// playing, so outside playback a fresh thumbnail is requested on every call.
				if (vc.isDirty()) {
					canvasIcons.remove(ID);
				} else if (f.controller.isPlaying()) {
					Icon lastIcon = (Icon) canvasIcons.get(ID);
					if (lastIcon != null)
						return lastIcon;
				}

				// Records the cache state so that, if thumbnailing left the canvas uncached, it
				// can be re-cached afterwards.
				boolean wasCached = vc.isCached();

				// only render a fresh thumbnail once the last shape is finished
				boolean renderThumbnail = true;
				int cc = vc.getChildCount();

				// While the topmost child is a shape still being drawn, the previous thumbnail is
				// used instead of rendering the partial shape.
				if (vc.getChildAt(cc - 1) instanceof VisualShape) {
					renderThumbnail = ((VisualShape) vc.getChildAt(cc - 1)).isFinished();
				}

				// thumbnailed icon

				vc.getBounds();
				int nh = 32;
				int nw = 32;
				java.awt.image.BufferedImage t = null;

				if (renderThumbnail) {
					t = vc.getThumbnail(null, null, false);
				} else {
					t = vc.getLastThumbnail(null, null, false, null);
				}

				if (!vc.isCached() && wasCached) {
					vc.cache();
				}

				if (t != null) {
					// Thumbnails are rescaled to exactly 32 by 32 unless already that size, and
					// the result replaces any cached icon for this ID.
					if (t.getWidth() != nw || t.getHeight() != nh)
						t = ImageUtilities.createScaledImage(t, nw, nh, true, false);

					Icon lastIcon = new ImageIcon(t);
					canvasIcons.put(ID, lastIcon);
					return lastIcon;
				}
			}

			// Reached in low resolution mode or when no thumbnail came back: an empty canvas gets
			// the blank frame icon, any other the image frame icon.
			if (vc.getChildCount() == 0) {
				if (BLANK_FRAME_ICON_2 == null)
					BLANK_FRAME_ICON_2 = filter(BLANK_FRAME_ICON, n);
				return BLANK_FRAME_ICON_2;
			} else {
				if (IMAGE_FRAME_ICON_2 == null)
					IMAGE_FRAME_ICON_2 = filter(IMAGE_FRAME_ICON, n);
				return IMAGE_FRAME_ICON_2;
			}
		}
		return null;
	}

	/**
	 * Drops every cached thumbnail so each canvas is rebuilt on the next paint.
	 */
	public void reset() {
		canvasIcons.clear();
		repaint();
	}

	public void repaint() {
		super.repaint();
	}

	class FRBasicTimelineUI extends BasicTimelineUI {

		FRWindow f;
		JTimeline timeline;
		SelectionModel selectionModel;

		public FRBasicTimelineUI(FRWindow f,
								JTimeline timeline,
								SelectionModel selectionModel) {
			super(timeline, selectionModel);
			this.f = f;
			this.timeline = timeline;
			this.selectionModel = selectionModel;
		}

		/**
		 * Group tracks are 40 pixels tall unless low resolution mode is on; every other track uses
		 * the base height.
		 */
		public int getTrackHeight(TimelineTrack t) {
			if (!Application.LOW_RESOLUTION_MODE) {
				if (t instanceof VisualCanvasGroup)
					return 40;
			}
			return super.getTrackHeight(t);
		}

		/**
		 * While playing, only a full-height rectangle centred on the thumb's rounded x is
		 * repainted, four pixels wide per character of the formatted time; a 5 character label
		 * gives w 10 and a 20 pixel strip starting at x - 10.
		 */
		public void repaintThumb(float time) {
			if (f.controller != null && f.controller.isPlaying()) {
				// while playing, repaint only a strip around the thumb
				int h = timeline.getHeight() - i.top - i.bottom - getTicksAndLabelsHeight();
				int w = 2 * formatTime(time).length();
				int x = (int) (getXForTime(time) + 0.5f);
				Rectangle r = new Rectangle(x - w, 0, 2 * w, timeline.getHeight());
				timeline.repaint(r);
				return;
			}
			super.repaintThumb(time);
		}

		/**
		 * Nothing shows as selected during playback; otherwise an entry counts as selected if it
		 * is in the selection itself or is the canvas of any selected member.
		 */
		public boolean entryIsSelected(DocumentNode entry) {
			if (f.controller != null && f.controller.isPlaying())
				return false;

			if (selectionModel.contains(entry))
				return true;

			// The selection may include members, not just canvases themselves.
			DocumentNode[] nodes = selectionModel.getSelection();
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i] instanceof VisualMember) {
					if ((((VisualMember) nodes[i]).getCanvas()) == entry)
						return true;
				}
			}
			return false;
		}

		/**
		 * During playback a cached row image is reused when its recorded bounds equal the current
		 * row bounds, and rebuilt when they differ or were never recorded; otherwise the base rule
		 * decides.
		 */
		protected boolean cachedImageInvalid(CachedImage c, Rectangle rowBounds) {
			if (f.controller != null && f.controller.isPlaying()) {
				// while playing, the cached image stays valid as long as the row bounds match
				if (c.rowBounds != null && c.rowBounds.equals(rowBounds))
					return false;
				return true;
			} else {
				return super.cachedImageInvalid(c, rowBounds);
			}
		}

		/**
		 * Marks every track and the tick and label area dirty so the next paint rebuilds them.
		 */
		public void startPlayRepaint() {
			makeTracksDirty();
			makeTicksAndLabelsDirty();
		}

	}

	/**
	 * The UI is dirtied before the repaint is requested, so that repaint rebuilds rows instead of
	 * reusing cached images.
	 */
	public void startPlayRepaint() {
		ui.startPlayRepaint();
		repaint();
	}

}
