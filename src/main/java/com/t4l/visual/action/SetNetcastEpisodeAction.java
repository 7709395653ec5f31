/*
 * Writes one string field, picked by a TYPE_ code, to every VisualNetcastEpisode among the given
 * nodes and marks each one dirty. Actions with the same non-null event key merge by sharing the
 * earlier action's before-state.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.netcast.VisualNetcastEpisode;

/** Sets one field of the selected netcast episodes. */
public class SetNetcastEpisodeAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	/**
	 * The codes skip 1, 5 and 7, which the channel action uses for publish type, image and email.
	 * This switch has no case for them, so those codes throw.
	 */
	public static final int TYPE_NAME = 0;
	public static final int TYPE_AUTHOR = 2;
	public static final int TYPE_COPYRIGHT = 3;
	public static final int TYPE_DESCRIPTION = 4;
	public static final int TYPE_NETCASTLINK = 6;
	public static final int TYPE_PUBDATE = 8;

	final Object eventKey;

	public SetNetcastEpisodeAction(DocumentEditor docEditor, DocumentNode[] nodes, int type, String value, Object eventKey)
			throws LockedException {
		this(docEditor, DocumentNodeUtils.isolateInstancesOf(nodes, VisualNetcastEpisode.class), type, value, eventKey, 0);
	}

	/**
	 * The unused int gives this constructor a parameter list unlike the public one's, which would
	 * otherwise be identical.
	 */
	private SetNetcastEpisodeAction(DocumentEditor docEditor, final DocumentNode[] episodes, final int type, final String value,
			Object eventKey, int unused) throws LockedException {
		super(docEditor, episodes, new Runnable() {
			public void run() {
				for (int i = 0; i < episodes.length; i++) {
					VisualNetcastEpisode e = (VisualNetcastEpisode) episodes[i];
					switch (type) {
						case TYPE_NAME: e.setName(value); break;
						case TYPE_AUTHOR: e.setAuthor(value); break;
						case TYPE_COPYRIGHT: e.setCopyright(value); break;
						case TYPE_DESCRIPTION: e.setDescription(value); break;
						case TYPE_NETCASTLINK: e.setNetcastLink(value); break;
						case TYPE_PUBDATE: e.setPubDate(value); break;
						// An unknown code is not caught in the constructor; it throws only when
						// the runnable first runs.
						default: throw new IllegalArgumentException("Unknown field " + type);
					}
					e.setDirty(true);
				}
			}
		});
		this.eventKey = eventKey;
		if (episodes.length == 0) throw new IllegalArgumentException("No episode would be changed by this action.");
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof SetNetcastEpisodeAction) || eventKey == null) return false;
		SetNetcastEpisodeAction earlier = (SetNetcastEpisodeAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		before = earlier.before;
		return true;
	}
}
