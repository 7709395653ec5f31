/*
 * Maps time to x through viewStart (the time at the tracks' left edge) and a pixels-per-second
 * scale derived from the width, duration, frame rate and zoom. It lays out rows from the insets
 * that paint and getPreferredSize store in i. Every paint first scrolls so the selected time
 * shows, then draws each visible row and the ticks from cached images, and finally overlays the
 * time selection and the thumb. A scroll, a layout change or repaint(entry) marks caches dirty.
 * The mouse handler selects entries, drags the selected ones through timeline.translateEntries, or
 * sets the selected time.
 */
package com.t4l.swing.timeline;

import com.t4l.doc.SelectionModel;
import com.t4l.swing.JTimeline;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Paints a JTimeline and handles the mouse on it. From the top: the thumb (the marker of the
 * selected time), the ticks and time labels (or these below the tracks), then one row per track
 * with its entries drawn from their start time to their end. Rows are painted into cached images,
 * which are painted again only when they are made dirty or their bounds change.
 */
public class BasicTimelineUI extends ComponentUI {
	protected JTimeline timeline;
	protected SelectionModel selectionModel;
	/** The insets of the timeline, as of the last layout. */
	protected Insets i = new Insets(0, 0, 0, 0);

	static final int DEFAULT_TRACK_HEIGHT = 24;
	static final int TRACK_GAP = 2;
	static final int MARGIN = 4;
	static final int THUMB_HEIGHT = 12;
	static final int TICKS_HEIGHT = 18;

	boolean drawTicksAndLabelsBelow = true;

	/** The time at the left edge of the tracks, while zoomed in. */
	double viewStart = 0;

	protected class CachedImage {
		public Rectangle rowBounds;
		BufferedImage image;
		/**
		 * A new cache starts dirty, so it is painted the first time it is used.
		 */
		boolean dirty = true;
	}

	/**
	 * Keyed by the track object. paint drops the keys of tracks the timeline no longer has.
	 */
	Hashtable trackImages = new Hashtable();
	CachedImage ticksImage = new CachedImage();

	public BasicTimelineUI(JTimeline timeline, SelectionModel selectionModel) {
		this.timeline = timeline;
		this.selectionModel = selectionModel;
	}

	MouseHandler mouseHandler = new MouseHandler();

	public void installUI(JComponent c) {
		c.addMouseListener(mouseHandler);
		c.addMouseMotionListener(mouseHandler);
		c.setFocusable(true);
		makeTracksDirty();
		makeTicksAndLabelsDirty();
	}

	public void uninstallUI(JComponent c) {
		c.removeMouseListener(mouseHandler);
		c.removeMouseMotionListener(mouseHandler);
	}

	public void setDrawTicksAndLabelsBelow(boolean b) {
		drawTicksAndLabelsBelow = b;
		makeTracksDirty();
		makeTicksAndLabelsDirty();
		timeline.repaint();
	}

	public int getThumbHeight() {
		return THUMB_HEIGHT;
	}

	public int getTicksAndLabelsHeight() {
		return TICKS_HEIGHT;
	}

	public int getTrackHeight(TimelineTrack t) {
		return DEFAULT_TRACK_HEIGHT;
	}

	public void makeTracksDirty() {
		Vector v = new Vector(trackImages.values());
		for (int a = 0; a < v.size(); a++) {
			((CachedImage) v.get(a)).dirty = true;
		}
	}

	public void makeTicksAndLabelsDirty() {
		ticksImage.dirty = true;
	}

	/**
	 * @return true if a cached row image must be painted again.
	 */
	protected boolean cachedImageInvalid(CachedImage c, Rectangle rowBounds) {
		// Any change of bounds counts as invalid, including a vertical shift when a row above
		// changes height.
		return c.dirty || c.image == null || !rowBounds.equals(c.rowBounds);
	}

	// Time and space

	int getTracksLeft() {
		return i.left + MARGIN;
	}

	int getTracksWidth() {
		// Kept at least 1 so that getPixelsPerSecond never gives zero.
		return Math.max(1, timeline.getWidth() - i.left - i.right - 2 * MARGIN);
	}

	/**
	 * Pixels per second: at zoom 0 the whole duration fits, at zoom 1 a frame is 8 pixels wide.
	 */
	double getPixelsPerSecond() {
		// The duration is at least one frame, so an empty timeline still gives a finite scale.
		double duration = Math.max(timeline.getDuration(), 1.0 / timeline.getFramesPerSecond());
		double fit = getTracksWidth() / duration;
		double max = Math.max(fit, 8.0 * timeline.getFramesPerSecond());
		// For example, with 800 pixels, 10 s and 25 fps, fit is 80 and max is 200. Zoom 0 gives
		// 80, zoom 1 gives 200, and zoom 0.5 gives about 126. When fit is already at least 8 ×
		// fps, max equals fit and zoom has no effect.
		return fit * Math.pow(max / fit, timeline.getZoom());
	}

	/**
	 * Scrolls the tracks so that a time is visible.
	 */
	public void ensureTimeVisible(double t) {
		double visible = getTracksWidth() / getPixelsPerSecond();
		double oldStart = viewStart;
		if (t < viewStart || t > viewStart + visible) {
			// Recentres on t. For example, with 4 s visible, viewStart 0 and t = 6, viewStart
			// becomes 4.
			viewStart = t - visible / 2;
		}
		// Clamped to the range [0, duration − visible], with 0 winning when the whole duration
		// fits and the range is empty.
		viewStart = Math.max(0, Math.min(viewStart, timeline.getDuration() - visible));
		// paint calls this every time, so the caches are dirtied only when the view actually
		// moves.
		if (oldStart != viewStart) {
			makeTracksDirty();
			makeTicksAndLabelsDirty();
			timeline.repaint();
		}
	}

	public float getXForTime(double t) {
		return (float) (getTracksLeft() + (t - viewStart) * getPixelsPerSecond());
	}

	public double getTimeForX(float x) {
		// The inverse of getXForTime, so getTimeForX(getXForTime(t)) gives back t.
		return viewStart + (x - getTracksLeft()) / getPixelsPerSecond();
	}

	int getTicksY() {
		if (drawTicksAndLabelsBelow)
			return getTracksTop() + getTracksHeight() + TRACK_GAP;
		return i.top + THUMB_HEIGHT;
	}

	int getTracksTop() {
		if (drawTicksAndLabelsBelow)
			return i.top + THUMB_HEIGHT;
		return i.top + THUMB_HEIGHT + TICKS_HEIGHT + TRACK_GAP;
	}

	int getTracksHeight() {
		int h = 0;
		for (int a = 0; a < timeline.getTrackCount(); a++) {
			// Each row's gap is counted, including the gap after the last row.
			h += getRowHeight(a) + TRACK_GAP;
		}
		return h;
	}

	int getRowHeight(int row) {
		Object track = timeline.getTrack(row);
		if (track instanceof TimelineTrack)
			return getTrackHeight((TimelineTrack) track);
		return DEFAULT_TRACK_HEIGHT;
	}

	Rectangle getRowBounds(int row) {
		int y = getTracksTop();
		for (int a = 0; a < row; a++) {
			y += getRowHeight(a) + TRACK_GAP;
		}
		// A row spans the full inner width from the left inset, while entries are placed by
		// getXForTime, both in component coordinates.
		return new Rectangle(i.left, y, timeline.getWidth() - i.left - i.right, getRowHeight(row));
	}

	/**
	 * @return the bounds of an entry in the timeline, or null if it is in no track.
	 */
	public Rectangle getBounds(DocumentNode entry) {
		for (int row = 0; row < timeline.getTrackCount(); row++) {
			Object obj = timeline.getTrack(row);
			if (!(obj instanceof TimelineTrack))
				continue;
			TimelineTrack track = (TimelineTrack) obj;
			for (int a = 0; a < track.getChildCount(); a++) {
				// Entries are matched by identity, not by equals.
				if (track.getChildAt(a) == entry)
					return getEntryBounds(track, a, getRowBounds(row));
			}
		}
		return null;
	}

	Rectangle getEntryBounds(TimelineTrack track, int index, Rectangle rowBounds) {
		double start = track.getStartTimeOfChild(index);
		double end = start + track.getDurationOfChild(index);
		int x1 = Math.round(getXForTime(start));
		int x2 = Math.round(getXForTime(end));
		// The width is at least 1, so an entry with zero duration is still drawn and can be hit.
		return new Rectangle(x1, rowBounds.y, Math.max(1, x2 - x1), rowBounds.height);
	}

	/**
	 * @return the entry at a point, or null.
	 */
	public DocumentNode getEntryAt(int x, int y) {
		for (int row = 0; row < timeline.getTrackCount(); row++) {
			Rectangle rowBounds = getRowBounds(row);
			// Only the row that contains y is checked. A point in the gap between rows finds no
			// entry.
			if (y < rowBounds.y || y >= rowBounds.y + rowBounds.height)
				continue;
			Object obj = timeline.getTrack(row);
			if (!(obj instanceof TimelineTrack))
				return null;
			TimelineTrack track = (TimelineTrack) obj;
			for (int a = 0; a < track.getChildCount(); a++) {
				if (getEntryBounds(track, a, rowBounds).contains(x, y))
					return track.getChildAt(a);
			}
			return null;
		}
		return null;
	}

	/**
	 * @return the track row at a height, or -1.
	 */
	public int getRowAt(int y) {
		for (int row = 0; row < timeline.getTrackCount(); row++) {
			Rectangle r = getRowBounds(row);
			// Unlike getEntryAt, the gap below a row counts as part of that row, so any y over the
			// tracks gives a row.
			if (y >= r.y && y < r.y + r.height + TRACK_GAP)
				return row;
		}
		return -1;
	}

	public String formatTime(float t) {
		int tenths = Math.round(t * 10);
		int minutes = tenths / 600;
		int seconds = (tenths / 10) % 60;
		// For example, 75.36 s gives 754 tenths, which is 1 minute, 15 seconds and 4 tenths, shown
		// as "1:15.4".
		return minutes + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (tenths % 10);
	}

	// Repainting

	public void repaint(DocumentNode entry) {
		// Walking the parents reaches the track that holds the entry, because caches are keyed by
		// track, and that track's image is marked dirty.
		for (DocumentNode n = entry; n != null; n = n.getParent()) {
			CachedImage c = (CachedImage) trackImages.get(n);
			if (c != null)
				c.dirty = true;
		}
		Rectangle r = getBounds(entry);
		if (r != null)
			timeline.repaint(r);
		else
			timeline.repaint();
	}

	public void repaintThumb(float time) {
		int x = Math.round(getXForTime(time));
		// Allows about 4 pixels per character of the time label plus two thumb heights on each
		// side, so the triangle and its label are covered over the full height.
		int w = 4 * formatTime(time).length() + 2 * THUMB_HEIGHT;
		timeline.repaint(x - w, 0, 2 * w, timeline.getHeight());
	}

	public boolean entryIsSelected(DocumentNode entry) {
		return selectionModel != null && selectionModel.contains(entry);
	}

	/**
	 * @return the fill and the outline color of an entry.
	 */
	public Color[] getEntryColors(DocumentNode entry) {
		if (entryIsSelected(entry))
			return new Color[] { new Color(0xa8, 0xc8, 0xf0), new Color(0x30, 0x60, 0xb0) };
		if (timeline.getTrackIndex(entry) == timeline.getLimitingIndex())
			return new Color[] { new Color(0xe4, 0xe4, 0xe4), Color.gray };
		return new Color[] { new Color(0xc8, 0xe8, 0xc0), new Color(0x50, 0x90, 0x50) };
	}

	// Painting

	public Dimension getPreferredSize(JComponent c) {
		Insets insets = c.getInsets();
		// Stores the insets here too, because the row layout used for the height reads i. The
		// height is the same whether the ticks sit above or below the tracks.
		i = insets;
		return new Dimension(200, insets.top + insets.bottom + THUMB_HEIGHT + TICKS_HEIGHT + TRACK_GAP + getTracksHeight());
	}

	public void paint(Graphics g0, JComponent c) {
		i = c.getInsets();
		Graphics2D g = (Graphics2D) g0.create();
		// May move viewStart and dirty the caches, so it must come before any row is drawn.
		ensureTimeVisible(timeline.getSelectedTime());
		Rectangle clip = g.getClipBounds();
		if (clip == null)
			clip = new Rectangle(0, 0, c.getWidth(), c.getHeight());

		Vector tracks = new Vector();
		for (int row = 0; row < timeline.getTrackCount(); row++) {
			Object track = timeline.getTrack(row);
			tracks.add(track);
			Rectangle rowBounds = getRowBounds(row);
			// Rows outside the clip are neither drawn nor refreshed, but their caches stay, since
			// every track is still added to tracks.
			if (!rowBounds.intersects(clip))
				continue;
			CachedImage image = (CachedImage) trackImages.get(track);
			if (image == null) {
				image = new CachedImage();
				trackImages.put(track, image);
			}
			if (cachedImageInvalid(image, rowBounds)) {
				paintRow(image, track, rowBounds);
			}
			g.drawImage(image.image, rowBounds.x, rowBounds.y, null);
		}
		// Tracks that are gone are forgotten.
		trackImages.keySet().retainAll(tracks);

		Rectangle ticksBounds = new Rectangle(i.left, getTicksY(), c.getWidth() - i.left - i.right, TICKS_HEIGHT);
		if (cachedImageInvalid(ticksImage, ticksBounds)) {
			paintTicks(ticksBounds);
		}
		g.drawImage(ticksImage.image, ticksBounds.x, ticksBounds.y, null);

		paintTimeSelection(g);
		paintThumb(g);
		g.dispose();
	}

	void paintRow(CachedImage image, Object track, Rectangle rowBounds) {
		// The buffer is reused while the row keeps its size, which is why it is cleared to
		// transparent below.
		if (image.image == null || image.image.getWidth() != rowBounds.width || image.image.getHeight() != rowBounds.height)
			image.image = new BufferedImage(Math.max(1, rowBounds.width), Math.max(1, rowBounds.height), BufferedImage.TYPE_INT_ARGB);
		image.rowBounds = new Rectangle(rowBounds);
		image.dirty = false;
		Graphics2D g = image.image.createGraphics();
		g.setComposite(java.awt.AlphaComposite.Clear);
		g.fillRect(0, 0, rowBounds.width, rowBounds.height);
		g.setComposite(java.awt.AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// After this shift, drawing uses component coordinates, matching getEntryBounds.
		g.translate(-rowBounds.x, -rowBounds.y);
		g.setColor(new Color(0xf4, 0xf4, 0xf4));
		g.fillRect(rowBounds.x, rowBounds.y, rowBounds.width, rowBounds.height);
		if (track instanceof TimelineTrack) {
			TimelineTrack t = (TimelineTrack) track;
			g.setFont(timeline.getFont().deriveFont(10f));
			FontMetrics fm = g.getFontMetrics();
			for (int a = 0; a < t.getChildCount(); a++) {
				DocumentNode entry = t.getChildAt(a);
				Rectangle r = getEntryBounds(t, a, rowBounds);
				// Skips entries that lie wholly left or right of the row.
				if (r.x > rowBounds.x + rowBounds.width || r.x + r.width < rowBounds.x)
					continue;
				Color[] colors = getEntryColors(entry);
				g.setColor(colors[0]);
				g.fillRoundRect(r.x, r.y + 1, r.width, r.height - 2, 6, 6);
				g.setColor(colors[1]);
				// The outline is one pixel smaller than the fill so it stays inside it.
				g.drawRoundRect(r.x, r.y + 1, r.width - 1, r.height - 3, 6, 6);
				Graphics2D g2 = (Graphics2D) g.create();
				// The clip stops the icon and the name from spilling past the entry's edges.
				g2.clipRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
				int x = r.x + 3;
				Icon icon = timeline.getIconForEntry(entry);
				if (icon != null) {
					icon.paintIcon(timeline, g2, x, r.y + (r.height - icon.getIconHeight()) / 2);
					x += icon.getIconWidth() + 3;
				}
				String name = entry.getName();
				if (name != null) {
					g2.setColor(Color.black);
					g2.drawString(name, x, r.y + (r.height - fm.getHeight()) / 2 + fm.getAscent());
				}
				g2.dispose();
			}
		}
		g.dispose();
	}

	void paintTicks(Rectangle bounds) {
		if (ticksImage.image == null || ticksImage.image.getWidth() != bounds.width || ticksImage.image.getHeight() != bounds.height)
			ticksImage.image = new BufferedImage(Math.max(1, bounds.width), Math.max(1, bounds.height), BufferedImage.TYPE_INT_ARGB);
		ticksImage.rowBounds = new Rectangle(bounds);
		ticksImage.dirty = false;
		Graphics2D g = ticksImage.image.createGraphics();
		g.setComposite(java.awt.AlphaComposite.Clear);
		g.fillRect(0, 0, bounds.width, bounds.height);
		g.setComposite(java.awt.AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.translate(-bounds.x, -bounds.y);
		g.setFont(timeline.getFont().deriveFont(9f));
		FontMetrics fm = g.getFontMetrics();
		double pps = getPixelsPerSecond();
		// A labelled tick at least every 60 pixels, on a "round" number of seconds.
		double[] steps = { 1.0 / timeline.getFramesPerSecond(), .1, .25, .5, 1, 2, 5, 10, 15, 30, 60, 120, 300, 600 };
		double step = steps[steps.length - 1];
		for (int a = 0; a < steps.length; a++) {
			// For example, at 20 pixels per second, 1 s gives 20 and 2 s gives 40, but 5 s gives
			// 100, so the step is 5 s. If no step reaches 60 pixels, 600 s is used.
			if (steps[a] * pps >= 60) {
				step = steps[a];
				break;
			}
		}
		double end = getTimeForX(bounds.x + bounds.width);
		g.setColor(Color.gray);
		// Starts at the step at or before viewStart, so the first label may be cut off at the left
		// edge.
		long first = (long) Math.floor(viewStart / step);
		for (long k = first; k * step <= end; k++) {
			double t = k * step;
			int x = Math.round(getXForTime(t));
			// Ticks hang from the top of the band when it sits below the tracks, and rise from its
			// bottom when it sits above them.
			int y = drawTicksAndLabelsBelow ? bounds.y : bounds.y + bounds.height - 6;
			g.drawLine(x, y, x, y + 5);
			// A shorter, unlabelled tick halfway between labelled ones.
			int xMid = Math.round(getXForTime(t + step / 2));
			g.drawLine(xMid, y + (drawTicksAndLabelsBelow ? 0 : 3), xMid, y + (drawTicksAndLabelsBelow ? 2 : 5));
			String s = formatTime((float) t);
			int ty = drawTicksAndLabelsBelow ? bounds.y + 6 + fm.getAscent() : bounds.y + fm.getAscent();
			g.drawString(s, x - fm.stringWidth(s) / 2, ty);
		}
		g.dispose();
	}

	void paintTimeSelection(Graphics2D g) {
		if (!timeline.isTimeSelectionEnabled())
			return;
		double t1 = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
		double t2 = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
		// A selection of zero width is not painted.
		if (t2 <= t1)
			return;
		int x1 = Math.round(getXForTime(t1));
		int x2 = Math.round(getXForTime(t2));
		g.setColor(new Color(0x30, 0x60, 0xb0, 60));
		g.fillRect(x1, getTracksTop(), x2 - x1, getTracksHeight());
	}

	void paintThumb(Graphics2D g) {
		double t = timeline.getSelectedTime();
		int x = Math.round(getXForTime(t));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.red);
		g.drawLine(x, i.top + THUMB_HEIGHT, x, getTracksTop() + getTracksHeight());
		int h = THUMB_HEIGHT - 2;
		// A red downward triangle, THUMB_HEIGHT − 2 pixels wide and tall, above the line through
		// the tracks.
		g.fillPolygon(new int[] { x - h / 2, x + h / 2, x }, new int[] { i.top + 1, i.top + 1, i.top + 1 + h }, 3);
		if (timeline.isPaintingThumbTime()) {
			g.setFont(timeline.getFont().deriveFont(9f));
			g.setColor(Color.darkGray);
			g.drawString(formatTime((float) t), x + h / 2 + 2, i.top + g.getFontMetrics().getAscent());
		}
	}

	// The mouse

	class MouseHandler extends MouseAdapter {
		/** Set while the entries pressed on are dragged. */
		Vector draggedEntries;
		/**
		 * The time under the mouse when the drag started.
		 */
		double pressTime;
		/**
		 * How much of the drag translateEntries has already applied.
		 */
		double draggedDelta;
		/**
		 * The press's timestamp, passed unchanged to every translateEntries call of the same drag.
		 */
		Long dragKey;
		boolean settingTime = false;

		public void mousePressed(MouseEvent e) {
			if (!timeline.isEnabled())
				return;
			timeline.requestFocus();
			// A popup that is shown uses up the press. A popup press that shows no menu is handled
			// like any other press.
			if (e.isPopupTrigger() && timeline.showContextualMenu(e))
				return;
			// Hit-testing goes through the timeline's getObjectAt, not through this class's
			// getEntryAt.
			DocumentNode entry = timeline.getObjectAt(e.getX(), e.getY());
			double t = getTimeForX(e.getX());
			draggedEntries = null;
			settingTime = false;
			if (entry != null && selectionModel != null) {
				// A modifier toggles the entry. A plain press on an entry that is already selected
				// keeps the whole selection, so the group can be dragged.
				if (e.isShiftDown() || e.isMetaDown() || e.isControlDown()) {
					if (selectionModel.contains(entry))
						selectionModel.removeObject(entry);
					else
						selectionModel.addObject(entry);
				} else if (!selectionModel.contains(entry)) {
					selectionModel.setSingleSelection(entry);
				}
				// Dragging starts only if the pressed entry ends up selected and sits in a mutable
				// track. Only the selected entries in mutable tracks are moved.
				if (entry.getParent() instanceof MutableTimelineTrack && selectionModel.contains(entry)) {
					draggedEntries = new Vector();
					DocumentNode[] selection = selectionModel.getSelection();
					for (int a = 0; a < selection.length; a++) {
						if (selection[a].getParent() instanceof MutableTimelineTrack)
							draggedEntries.add(selection[a]);
					}
					pressTime = t;
					draggedDelta = 0;
					dragKey = new Long(e.getWhen());
				}
				// A press on an entry never changes the selected time.
				return;
			}
			settingTime = true;
			timeline.setSelectedTime(t);
			if (timeline.isTimeSelectionEnabled()) {
				// The time selection collapses to the new time. Dragging then extends its end.
				timeline.setSelectionStartTime(timeline.getSelectedTime());
				timeline.setSelectionEndTime(timeline.getSelectedTime());
			}
		}

		public void mouseDragged(MouseEvent e) {
			if (!timeline.isEnabled())
				return;
			double t = getTimeForX(e.getX());
			if (draggedEntries != null) {
				// Applies only what is still outstanding. For example, a press at 2.0 and a drag
				// to 2.5 apply 0.5, and a further drag to 2.7 applies 0.2. If translateEntries
				// refuses, draggedDelta stays the same and the next move tries the whole remainder
				// again.
				double delta = t - pressTime - draggedDelta;
				if (delta != 0 && timeline.translateEntries(draggedEntries, delta, 0, dragKey))
					draggedDelta += delta;
			} else if (settingTime) {
				timeline.setSelectedTime(t);
				if (timeline.isTimeSelectionEnabled())
					timeline.setSelectionEndTime(timeline.getSelectedTime());
			}
		}

		public void mouseReleased(MouseEvent e) {
			draggedEntries = null;
			settingTime = false;
			// Handles platforms whose popup trigger comes on release instead of on press.
			if (e.isPopupTrigger())
				timeline.showContextualMenu(e);
		}
	}
}
