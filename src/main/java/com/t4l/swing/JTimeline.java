package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Shows tracks of entries along time, and a selected time that the user sets by clicking or
 * dragging. The tracks are the elements of a ListModel, normally TimelineTracks. The duration of
 * the timeline is the duration of the limiting track. Entries of MutableTimelineTracks can be
 * dragged in time. Property changes are fired for "selected time", "selection start time" and
 * "selection end time".
 */
public class JTimeline extends JComponent {
	public static final String SELECTED_TIME_PROPERTY = "selected time";
	public static final String SELECTION_START_TIME_PROPERTY = "selection start time";
	public static final String SELECTION_END_TIME_PROPERTY = "selection end time";

	ListModel tracks;
	int limitingIndex;
	int fps;
	SelectionModel selectionModel;
	DocumentEditor docEditor;
	BasicTimelineUI timelineUI;

	double selectedTime = 0;
	double selectionStartTime = 0;
	double selectionEndTime = 0;
	boolean timeSelectionEnabled = false;
	boolean paintingThumbTime = true;
	boolean inverted = false;
	float zoom = 0;

	ListDataListener tracksListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			notifyTimeChanged();
		}

		public void intervalRemoved(ListDataEvent e) {
			notifyTimeChanged();
		}

		public void contentsChanged(ListDataEvent e) {
			notifyTimeChanged();
		}
	};

	ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			repaint();
		}
	};

	/**
	 * @param tracks the tracks, in the order they are shown (unless inverted).
	 * @param limitingIndex the index of the track whose duration is the timeline's duration.
	 * @param fps the frames per second, the finest step of time shown.
	 * @param selectionModel the selection of entries; may be null.
	 * @param docEditor performs the moves of entries as undoable actions; may be null.
	 */
	public JTimeline(ListModel tracks, int limitingIndex, int fps, SelectionModel selectionModel, DocumentEditor docEditor) {
		this.tracks = tracks;
		this.limitingIndex = limitingIndex;
		this.fps = fps;
		this.selectionModel = selectionModel;
		this.docEditor = docEditor;
		tracks.addListDataListener(tracksListener);
		if (selectionModel != null)
			selectionModel.addChangeListener(selectionListener);
		setUI(new BasicTimelineUI(this, selectionModel));
	}

	public void setUI(BasicTimelineUI ui) {
		timelineUI = ui;
		super.setUI(ui);
	}

	public BasicTimelineUI getUI() {
		return timelineUI;
	}

	public int getFramesPerSecond() {
		return fps;
	}

	public int getLimitingIndex() {
		return limitingIndex;
	}

	public int getTrackCount() {
		return tracks.getSize();
	}

	/**
	 * @return the track shown in a row; rows count from the top.
	 */
	public Object getTrack(int row) {
		if (inverted)
			row = tracks.getSize() - 1 - row;
		return tracks.getElementAt(row);
	}

	/**
	 * @return the index in the track model of the track that holds an entry (or is the given
	 *         node), or -1.
	 */
	public int getTrackIndex(DocumentNode entry) {
		for (DocumentNode n = entry; n != null; n = n.getParent()) {
			for (int a = 0; a < tracks.getSize(); a++) {
				if (tracks.getElementAt(a) == n)
					return a;
			}
		}
		return -1;
	}

	/**
	 * Shows the tracks in the reverse order of their model.
	 */
	public void setInverted(boolean b) {
		inverted = b;
		notifyTimeChanged();
	}

	public double getDuration() {
		if (limitingIndex >= 0 && limitingIndex < tracks.getSize()) {
			Object obj = tracks.getElementAt(limitingIndex);
			if (obj instanceof TimelineTrack)
				return ((TimelineTrack) obj).getDuration();
		}
		double d = 0;
		for (int a = 0; a < tracks.getSize(); a++) {
			Object obj = tracks.getElementAt(a);
			if (obj instanceof TimelineTrack)
				d = Math.max(d, ((TimelineTrack) obj).getDuration());
		}
		return d;
	}

	public double getSelectedTime() {
		return selectedTime;
	}

	/**
	 * Sets the selected time, kept between 0 and the duration.
	 */
	public void setSelectedTime(double t) {
		t = Math.max(0, Math.min(t, getDuration()));
		if (t == selectedTime)
			return;
		double old = selectedTime;
		selectedTime = t;
		timelineUI.repaintThumb((float) old);
		timelineUI.ensureTimeVisible(t);
		timelineUI.repaintThumb((float) t);
		firePropertyChange(SELECTED_TIME_PROPERTY, new Double(old), new Double(t));
	}

	public double getSelectionStartTime() {
		return selectionStartTime;
	}

	public void setSelectionStartTime(double t) {
		double old = selectionStartTime;
		selectionStartTime = t;
		repaint();
		firePropertyChange(SELECTION_START_TIME_PROPERTY, new Double(old), new Double(t));
	}

	public double getSelectionEndTime() {
		return selectionEndTime;
	}

	public void setSelectionEndTime(double t) {
		double old = selectionEndTime;
		selectionEndTime = t;
		repaint();
		firePropertyChange(SELECTION_END_TIME_PROPERTY, new Double(old), new Double(t));
	}

	/**
	 * Whether dragging across the timeline selects a span of time.
	 */
	public void setTimeSelectionEnabled(boolean b) {
		timeSelectionEnabled = b;
		repaint();
	}

	public boolean isTimeSelectionEnabled() {
		return timeSelectionEnabled;
	}

	public void setPaintingThumbTime(boolean b) {
		paintingThumbTime = b;
		timelineUI.repaintThumb((float) selectedTime);
	}

	public boolean isPaintingThumbTime() {
		return paintingThumbTime;
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * @param f from 0, where the whole duration fits, to 1, the closest view.
	 */
	public void setZoom(float f) {
		f = Math.max(0, Math.min(1, f));
		if (f == zoom)
			return;
		zoom = f;
		timelineUI.makeTracksDirty();
		timelineUI.makeTicksAndLabelsDirty();
		timelineUI.ensureTimeVisible(selectedTime);
		repaint();
	}

	/**
	 * Called when the times of the entries changed: the timeline is laid out and painted again.
	 */
	public void notifyTimeChanged() {
		if (timelineUI != null) {
			timelineUI.makeTracksDirty();
			timelineUI.makeTicksAndLabelsDirty();
		}
		if (selectedTime > getDuration())
			setSelectedTime(getDuration());
		revalidate();
		repaint();
	}

	public void repaint() {
		if (timelineUI != null)
			timelineUI.makeTracksDirty();
		super.repaint();
	}

	/**
	 * @return the entry at a point, or null.
	 */
	public DocumentNode getObjectAt(int x, int y) {
		return timelineUI.getEntryAt(x, y);
	}

	/**
	 * @return the icon drawn at the start of an entry; this timeline draws none.
	 */
	public Icon getIconForEntry(DocumentNode n) {
		return null;
	}

	/**
	 * Shows a contextual menu for a mouse event; this timeline has none.
	 * @return true if a menu was shown.
	 */
	public boolean showContextualMenu(MouseEvent e) {
		return false;
	}

	/**
	 * Selects every entry of every track.
	 */
	public void selectAll() {
		if (selectionModel == null)
			return;
		Vector v = new Vector();
		for (int a = 0; a < tracks.getSize(); a++) {
			Object obj = tracks.getElementAt(a);
			if (obj instanceof TimelineTrack) {
				TimelineTrack t = (TimelineTrack) obj;
				for (int b = 0; b < t.getChildCount(); b++) {
					v.add(t.getChildAt(b));
				}
			}
		}
		selectionModel.setSelection((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
	}

	/**
	 * @return true if no entry of the track but the given one overlaps the span of time.
	 */
	public static boolean proofInsertion(TimelineTrack track, DocumentNode entry, double start, double duration) {
		if (start < 0)
			return false;
		double end = start + duration;
		for (int a = 0; a < track.getChildCount(); a++) {
			if (track.getChildAt(a) == entry)
				continue;
			double s = track.getStartTimeOfChild(a);
			double e = s + track.getDurationOfChild(a);
			if (start < e && s < end)
				return false;
			if (duration == 0 && s <= start && start < e)
				return false;
		}
		return true;
	}

	/**
	 * @return how much of the span of time is free on the track from its start, up to the given
	 *         duration: 0 if the start is inside another entry.
	 */
	public static double getInsertionLength(TimelineTrack track, DocumentNode entry, double start, double duration) {
		if (start < 0)
			return 0;
		double length = duration;
		for (int a = 0; a < track.getChildCount(); a++) {
			if (track.getChildAt(a) == entry)
				continue;
			double s = track.getStartTimeOfChild(a);
			double e = s + track.getDurationOfChild(a);
			if (s <= start && start < e)
				return 0;
			if (s >= start)
				length = Math.min(length, s - start);
		}
		return length;
	}

	/**
	 * Moves entries of MutableTimelineTracks in time, as one action when a DocumentEditor was
	 * given. Moves with the same non-null event key are joined into one undoable action.
	 * @param deltaTrack must be 0: entries stay on their tracks.
	 * @return false if an entry would start before 0 or overlap another entry; then nothing moves.
	 */
	public boolean translateEntries(List entries, double deltaTime, int deltaTrack, Object eventKey) {
		if (deltaTrack != 0)
			throw new IllegalArgumentException("Entries can only be moved in time, not to other tracks.");
		DocumentNode[] nodes = (DocumentNode[]) entries.toArray(new DocumentNode[entries.size()]);
		for (int a = 0; a < nodes.length; a++) {
			if (!(nodes[a].getParent() instanceof MutableTimelineTrack))
				throw new IllegalArgumentException("The entry " + nodes[a] + " is not in a MutableTimelineTrack.");
		}
		if (!canTranslate(nodes, deltaTime))
			return false;
		if (docEditor != null) {
			try {
				docEditor.getActionManager().perform(new TranslateEntriesAction(nodes, deltaTime, eventKey));
			} catch (LockedException e) {
				return false;
			}
		} else {
			moveEntries(nodes, deltaTime);
		}
		notifyTimeChanged();
		return true;
	}

	/**
	 * Tests each entry against the others that don't move with it.
	 */
	static boolean canTranslate(DocumentNode[] nodes, double deltaTime) {
		for (int a = 0; a < nodes.length; a++) {
			MutableTimelineTrack track = (MutableTimelineTrack) nodes[a].getParent();
			int index = indexOf(track, nodes[a]);
			double start = track.getStartTimeOfChild(index) + deltaTime;
			double duration = track.getDurationOfChild(index);
			if (start < 0)
				return false;
			for (int b = 0; b < track.getChildCount(); b++) {
				DocumentNode other = track.getChildAt(b);
				boolean moving = false;
				for (int c = 0; c < nodes.length; c++) {
					if (nodes[c] == other)
						moving = true;
				}
				if (moving)
					continue;
				double s = track.getStartTimeOfChild(b);
				double e = s + track.getDurationOfChild(b);
				if (start < e && s < start + duration)
					return false;
			}
		}
		return true;
	}

	static int indexOf(TimelineTrack track, DocumentNode entry) {
		for (int a = 0; a < track.getChildCount(); a++) {
			if (track.getChildAt(a) == entry)
				return a;
		}
		return -1;
	}

	static double startOf(DocumentNode n) {
		TimelineTrack track = (TimelineTrack) n.getParent();
		return track.getStartTimeOfChild(indexOf(track, n));
	}

	/**
	 * Entries are moved from the last one in time backwards when moving later (and the other way
	 * round), so that none overlaps another that has not moved yet.
	 */
	static void moveEntries(DocumentNode[] entries, double delta) {
		DocumentNode[] sorted = entries.clone();
		final boolean later = delta > 0;
		Arrays.sort(sorted, new Comparator() {
			public int compare(Object o1, Object o2) {
				double t1 = startOf((DocumentNode) o1);
				double t2 = startOf((DocumentNode) o2);
				int k = t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
				return later ? -k : k;
			}
		});
		for (int a = 0; a < sorted.length; a++) {
			MutableTimelineTrack track = (MutableTimelineTrack) sorted[a].getParent();
			int index = indexOf(track, sorted[a]);
			if (!track.setTime(index, track.getStartTimeOfChild(index) + delta, track.getDurationOfChild(index)))
				throw new IllegalStateException("The entry " + sorted[a] + " could not be moved.");
		}
	}

	/**
	 * Moves entries of MutableTimelineTracks in time, undoably.
	 */
	class TranslateEntriesAction extends Action {
		DocumentNode[] entries;
		double deltaTime;
		Object eventKey;

		TranslateEntriesAction(DocumentNode[] entries, double deltaTime, Object eventKey) throws LockedException {
			super(JTimeline.this.docEditor, entries);
			this.entries = entries;
			this.deltaTime = deltaTime;
			this.eventKey = eventKey;
		}

		protected void doWork() {
			moveEntries(entries, deltaTime);
			notifyTimeChanged();
		}

		protected void undoWork() {
			moveEntries(entries, -deltaTime);
			notifyTimeChanged();
		}

		protected boolean concatenateAfter(Action earlierAction) {
			TranslateEntriesAction t = (TranslateEntriesAction) earlierAction;
			if (eventKey != null && eventKey.equals(t.eventKey)) {
				t.deltaTime += deltaTime;
				return true;
			}
			return false;
		}
	}
}
