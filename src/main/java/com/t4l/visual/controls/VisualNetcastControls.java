/*
 * Handles interaction with a netcast that is the leading selection. A mouse press on one of its
 * episodes selects the whole path netcast, scroll pane, channel and episode. The copy, delete and
 * paste overrides act on a single episode when the selection is exactly that path. They fall back
 * to the superclass (copy) or return false otherwise. A copied episode travels on the clipboard
 * inside a cloned netcast marked with a transient value, and paste reads it back from there.
 */
package com.t4l.visual.controls;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;

/**
 * This class handles all the events occurring on a VisualNetcast.
 * 
 *  
 */
public class VisualNetcastControls extends VisualComponentControls {
	/**
	 * Transient-value key marking a clipboard netcast that wraps a single copied episode rather
	 * than a whole netcast.
	 */
	private static final String COPIED_NETCAST_EPISODE = "COPIED_NETCAST_EPISODE";

	SelectionModel selectionModel;

	VisualCanvasPanel vcp;

	DocumentEditor docEditor;

	/**
	 * Clipboard type names requested on paste, so both copied netcast objects and dropped files
	 * are accepted.
	 */
	private static final String[] CLIPBOARD_NETCAST_EPISODE_TYPES	 = { "java object", "files" };


	/**
	 * Constructor
	 */
	public VisualNetcastControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		this.selectionModel = docEditor.getSelectionModel();
	}

	/**
	 * Returns whether the control's bounds contain the abstract point.
	 * Because this object has no bounds, the only correct return value is
	 * false.
	 * 
	 * @param p
	 *                the point tested
	 */
	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	/**
	 * This method is called when all controls have been informed of an event.
	 *  By the time this method is called, the event's dispatcher should
	 * know not to process the event any further.
	 */
	public void eventWasConsumed(AWTEvent e) {
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		// The point is cloned because mouseEvent transforms it in place, and the caller's point
		// must stay unchanged.
		if(p != null) p = (Point2D) p.clone();
		vcp.getSelectionModel();
		VisualNetcast t = getVisualNetcast();
		boolean consumed = false;
		if (t != null) {
			// Events are handled only when the netcast being dispatched to is itself the leading
			// selection and is not locked.
			if (t == m && !t.isLocked()) {
				if (e instanceof MouseEvent)
					consumed = mouseEvent((MouseEvent) e, t, p);
				else if (e instanceof KeyEvent)
					consumed = keyEvent((KeyEvent) e, t);
			}
		}
		return consumed;
	}

	private boolean keyEvent(KeyEvent event, VisualNetcast t) {
		return false;
	}
	
	private VisualNetcast getVisualNetcast() {
		SelectionModel model = selectionModel;
		Object obj = model.getLeadingSelection();
		if (obj instanceof VisualNetcast) {
			return (VisualNetcast) obj;
		}
		return null;
	}

	public boolean mouseEvent(MouseEvent e, VisualNetcast t, Point2D p) {
		try {
			AffineTransform shapeTransform = t.getTransform();
			AffineTransform inverse = shapeTransform.createInverse();
			// The point is mapped into the netcast's own coordinates. If the transform cannot be
			// inverted, the error is printed and the untransformed point is used.
			p = inverse.transform(p, p);
		} catch (NoninvertibleTransformException e2) {
			e2.printStackTrace();
		}
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			Rectangle2D r = t.getBounds();
			if (!r.contains(p))
				return false;
			// if mouse was pressed in abstract bounds, see if we pressed on an
			// episode
			VisualNetcastChannel channel = t.getChannel();
			// Child 0 of the netcast is cast to a scroll pane, so the netcast is expected to hold
			// one there.
			VisualScrollPane scroll = (VisualScrollPane) t.getChildAt(0);
			r = scroll.getBounds();
			Rectangle2D r2 = channel.getBounds();
			scroll.getPosition();
			Point2D p2 = (Point2D) p.clone();
			scroll.getInsets();
			// The channel and episode bounds are tested against the same netcast-local point, with
			// no scroll offset applied.
			if (r2.contains(p2)) {
				// pressed on the channel
				for (int i = 0; i < channel.getChildCount(); i++) {
					if (channel.getChildAt(i) instanceof VisualNetcastEpisode) {
						VisualNetcastEpisode m = (VisualNetcastEpisode) channel.getChildAt(i);
						r = m.getBounds();
						Point2D p3 = (Point2D) p2.clone();
						if (r.contains(p3)) {
							// pressed on a VisualNetcastEpisode.
							vcp.getSelectionModel().setSelection(new DocumentNode[] { t, scroll, channel,
									m });
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Bundles an episode with its channel, scroll pane and netcast, so the callers don't have to
	 * look them up again.
	 */
	private static class EpisodeDescriptor {

		public EpisodeDescriptor(VisualNetcastEpisode episode, VisualNetcastChannel channel, VisualScrollPane scrollPane, VisualNetcast netcast) {
			this.episode = episode;
			this.channel = channel;
			this.scrollPane = scrollPane;
			this.netcast = netcast;
		}
		VisualNetcastEpisode episode;
		VisualNetcastChannel channel;
		VisualScrollPane scrollPane;
		VisualNetcast netcast;
	}
	
	/**
	 * Returns a descriptor only when the selection holds at most one each of episode, channel,
	 * scroll pane and netcast, and nothing else. The episode, channel and netcast must be present.
	 * They must also form a chain: the episode's parent is the channel, the channel's parent is
	 * the scroll pane, and the scroll pane's parent is the netcast. Otherwise it returns null.
	 */
	private EpisodeDescriptor getSelectedEpisode() {
		VisualNetcastEpisode episode = null;
		VisualNetcastChannel channel = null;
		VisualScrollPane scrollPane = null;
		VisualNetcast netcast = null;
		
		Object[] selection = docEditor.getSelectionModel().getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualNetcastEpisode) {
				if (episode != null)
					return null;//more than one selected
				episode = (VisualNetcastEpisode) selection[i];
			} else if (selection[i] instanceof VisualNetcastChannel) {
				if (channel != null)
					return null;//more than one selected
				channel = (VisualNetcastChannel) selection[i];
			} else if (selection[i] instanceof VisualNetcast) {
				if (netcast != null)
					return null;//more than one selected
				netcast = (VisualNetcast) selection[i];
			} else if (selection[i] instanceof VisualScrollPane) {
				if (scrollPane != null)
					return null;//more than one selected
				scrollPane = (VisualScrollPane) selection[i];
			} else {
				//the selection item is a different type
				return null;
			}
		}
		if (channel != null && episode != null && netcast != null) {
			if (episode.getParent() == channel && channel.getParent() == scrollPane && scrollPane.getParent() == netcast)
				//this function is a nop if there is more than one episode selected
				return new EpisodeDescriptor(episode, channel, scrollPane, netcast);
		}
		return null;
	}
	
	public boolean copySelection() {
		//if an episode is selected copy that otherwise let the superclass copy the current selection.
		
		EpisodeDescriptor episodeData = getSelectedEpisode();
		if (episodeData == null) {
			VisualNetcast netcast = getVisualNetcast();
			if (netcast != null) {
				//this is a bit of a hack to get around copying the COPIED_NETCAST_EPISODE that
				//this function may arbitrarily set.
				netcast.setTransientValue(COPIED_NETCAST_EPISODE, null);
			}
			return super.copySelection();
		}
		
		// The copy is a cloned netcast whose channel is emptied, with a clone of the selected
		// episode added. Posting a netcast rather than a bare episode is what lets
		// pasteFromClipboard recognise it by the marker.
		VisualNetcast copiedNetcast = (VisualNetcast) episodeData.netcast.cloneNode();
		VisualNetcastEpisode copiedEpisode = (VisualNetcastEpisode) episodeData.episode.cloneNode();
		copiedNetcast.getChannel().removeAll();
		copiedNetcast.add(copiedEpisode);
		
		copiedNetcast.setTransientValue(COPIED_NETCAST_EPISODE, Boolean.TRUE);
		ClipboardManager.postClipboardContents(copiedNetcast);

		return true;
	}


	public boolean deleteSelection() {
		try {
			EpisodeDescriptor episodeData = getSelectedEpisode();
			if (episodeData == null) {
				return false;
			}
			
			RemoveAction action = new RemoveAction(docEditor, new DocumentNode[] {episodeData.episode});
			// After removal, the episode's channel, scroll pane and netcast are set as the
			// selection.
			action.setSelectionAfterAction(new DocumentNode[] {episodeData.channel, episodeData.scrollPane, episodeData.netcast});
			docEditor.getActionManager().perform(action);
			return true;
		} catch (LockedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The target is the selected episode's netcast, inserted at that episode's index, or else the
	 * leading netcast at index 0. A locked or missing netcast makes the paste fail.
	 */
	public boolean pasteFromClipboard() {
		VisualNetcast selectedNetcast = null;
		int selectedEpisodeIndex = 0;
		EpisodeDescriptor selectedEpisode = getSelectedEpisode();
		if (selectedEpisode != null) {
			selectedNetcast = selectedEpisode.netcast;
			selectedEpisodeIndex = selectedEpisode.channel.getIndex(selectedEpisode.episode);
		} else
			selectedNetcast = getVisualNetcast();
		if (selectedNetcast == null || selectedNetcast.isLocked()) {
			return false;
		}
		
		Object o = ClipboardManager.getClipboardContents(CLIPBOARD_NETCAST_EPISODE_TYPES );
		// A one-element list, such as a single dropped file, is unwrapped. Larger lists match
		// neither case below, so nothing is pasted.
		if (o instanceof List && ((List)o).size() == 1)
			o = ((List)o).get(0);

		VisualNetcastEpisode pastedEpisode = null;
		if (o instanceof VisualNetcast) {
			VisualNetcast clipboardNetcast = (VisualNetcast) o;
			// Only a netcast carrying the marker is accepted, and the first child of its channel
			// is cloned. An unmarked netcast pastes nothing.
			if (clipboardNetcast.getTransientValue(COPIED_NETCAST_EPISODE) != null) {
				VisualNetcastEpisode copiedEpisode = (VisualNetcastEpisode) clipboardNetcast.getChannel().getChildAt(0);
				pastedEpisode = (VisualNetcastEpisode) copiedEpisode.cloneNode();
			}
		}
		else if (o instanceof File)
			pastedEpisode =  new VisualNetcastEpisode((File)o);
		
		if (pastedEpisode != null) {
			try {
				AddAction action = new AddAction(docEditor, selectedNetcast.getChannel(), pastedEpisode, selectedEpisodeIndex, false, 0);
				docEditor.getActionManager().perform(action);
				return true;
			} catch (Exception e) {
				// Any failure while building or performing the add action is logged, and the
				// method returns false.
				ErrorManager.println(e);
			}
		}
		return false;
	}
}
