/*
 * Reduces the given nodes to a list of distinct netcast channels, then writes one string field,
 * chosen by a TYPE_ code, to each channel and marks it dirty. The set method picks the field; for
 * the image it reads the file at the given path with ImageIO. An empty channel list is refused.
 * Actions with the same non-null event key merge by sharing the earlier before-state.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Sets one field of the netcast channels among the nodes (a netcast, or a pane holding a
 * channel, counts as its channel). The image is given as the path of its file.
 */
public class SetNetcastChannelAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Field codes for set; each number matches the code the episode action uses for the same
	 * field.
	 */
	public static final int TYPE_NAME = 0;
	public static final int TYPE_PUBLISH_TYPE = 1;
	public static final int TYPE_AUTHOR = 2;
	public static final int TYPE_COPYRIGHT = 3;
	public static final int TYPE_DESCRIPTION = 4;
	public static final int TYPE_NETCASTIMAGE = 5;
	public static final int TYPE_NETCASTLINK = 6;
	public static final int TYPE_EMAIL = 7;
	public static final int TYPE_PUBDATE = 8;

	final Object eventKey;

	public SetNetcastChannelAction(DocumentEditor docEditor, Object[] nodes, int type, String value, Object eventKey)
			throws LockedException {
		this(docEditor, channels(nodes), type, value, eventKey);
	}

	private SetNetcastChannelAction(DocumentEditor docEditor, final VisualNetcastChannel[] channels, final int type,
			final String value, Object eventKey) throws LockedException {
		super(docEditor, channels, new Runnable() {
			public void run() {
				for (int i = 0; i < channels.length; i++) {
					set(channels[i], type, value);
				}
			}
		});
		this.eventKey = eventKey;
		// Checked after super because a constructor must call super first. channels is filtered
		// from the nodes, so it can be empty even when nodes is not.
		if (channels.length == 0) throw new IllegalArgumentException("No channel would be changed by this action.");
	}

	static void set(VisualNetcastChannel c, int type, String value) {
		switch (type) {
			case TYPE_NAME: c.setName(value); break;
			case TYPE_PUBLISH_TYPE: c.setPublishType(value); break;
			case TYPE_AUTHOR: c.setAuthor(value); break;
			case TYPE_COPYRIGHT: c.setCopyright(value); break;
			case TYPE_DESCRIPTION: c.setDescription(value); break;
			case TYPE_NETCASTLINK: c.setNetcastLink(value); break;
			case TYPE_EMAIL: c.setEmail(value); break;
			case TYPE_PUBDATE: c.setPubDate(value); break;
			// A null path clears the image. A failed read becomes an IllegalArgumentException
			// naming the path, and the IOException itself is dropped.
			case TYPE_NETCASTIMAGE:
				try {
					c.setNetcastImage(value == null ? null : ImageIO.read(new File(value)));
				} catch (java.io.IOException e) {
					throw new IllegalArgumentException("Cannot read the picture " + value);
				}
				break;
			default: throw new IllegalArgumentException("Unknown field " + type);
		}
		c.setDirty(true);
	}

	private static VisualNetcastChannel[] channels(Object[] nodes) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode n = (DocumentNode) nodes[i];
			// A pane whose first child is a channel resolves to that channel. A node with no
			// children, or whose first child is not a channel, is skipped, and a channel reached
			// twice is kept once.
			if (n instanceof VisualNetcast) n = ((VisualNetcast) n).getChannel();
			else if (!(n instanceof VisualNetcastChannel) && n.getChildCount() > 0) n = n.getChildAt(0);
			if (n instanceof VisualNetcastChannel && !v.contains(n)) v.add(n);
		}
		return (VisualNetcastChannel[]) v.toArray(new VisualNetcastChannel[v.size()]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof SetNetcastChannelAction) || eventKey == null) return false;
		SetNetcastChannelAction earlier = (SetNetcastChannelAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		before = earlier.before;
		return true;
	}
}
