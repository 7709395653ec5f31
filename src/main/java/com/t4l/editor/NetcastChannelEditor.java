/*
 * Edits the channel properties of netcasts in the current selection. Each public setter passes one
 * SetNetcastChannelAction type constant to set(), which wraps the selection in that action and
 * runs it through the action manager. A selection is accepted when each node, or the first child
 * of a selected scroll pane, lies inside a netcast, channel or episode. addEpisode and
 * removeEpisode run AddAction and RemoveAction, and getChannel resolves the leading selection to
 * its channel. A document-manager listener schedules updateComponents after add, remove or
 * channel-set actions.
 */
package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetNetcastChannelAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class NetcastChannelEditor extends Editor {

    public NetcastChannelEditor(final ApplicationFrame appFrame) {
	super(appFrame);
	getDocumentManager().addActionListener(new ActionListener() {
        // Created once per listener and reused for every scheduled refresh.
        Runnable updateRunnable = new Runnable() {
            public void run() {
                NetcastChannelEditor.this.updateComponents();
            }
        };
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src instanceof AddAction || src instanceof SetNetcastChannelAction || src instanceof RemoveAction)
                SwingUtilities.invokeLater(updateRunnable);
        }
        });
    }

    /**
     * Walks up the parent chain and returns true when the node or any ancestor is a netcast,
     * channel or episode. For example, a node inside an episode reaches the episode one step up
     * and returns true, while null or a chain that never meets one of these types returns false.
     */
    public boolean acceptsObject(DocumentNode obj) {
	while (obj != null) {
	    if (obj instanceof VisualNetcast ||
		obj instanceof VisualNetcastChannel ||
		obj instanceof VisualNetcastEpisode)
		return true;
	    obj = obj.getParent();
	}
	return false;
    }

    public JComponent[][] getComponents() {
	return new JComponent[][] { new JComponent[0] };
    }

    public boolean acceptsSelection() {
	DocumentNode[] objs = getSelectionModel().getSelection();
	for (int i=0; i<objs.length; i++) {
	    // A scroll pane is judged by its first child, so a scroll pane wrapping a channel is
	    // accepted.
	    if (objs[i] instanceof VisualScrollPane)
		objs[i] = ((VisualScrollPane) objs[i]).getChildAt(0);
	    if (!acceptsObject(objs[i]))
		return false;
	}
	// An empty selection skips the loop and then fails this test.
	return objs.length > 0;
    }

    public void updateComponents() {
    }

    /**
     * Each setter differs only in the type constant that tells SetNetcastChannelAction which
     * channel field to change.
     */
    public void setName(String value) {
	set(SetNetcastChannelAction.TYPE_NAME, value);
    }

    public void setPublishType(String value) {
	set(SetNetcastChannelAction.TYPE_PUBLISH_TYPE, value);
    }

    public void setAuthor(String value) {
	set(SetNetcastChannelAction.TYPE_AUTHOR, value);
    }

    public void setCopyright(String value) {
	set(SetNetcastChannelAction.TYPE_COPYRIGHT, value);
    }

    public void setDescription(String value) {
	set(SetNetcastChannelAction.TYPE_DESCRIPTION, value);
    }

    public void setNetcastImage(String value) {
	set(SetNetcastChannelAction.TYPE_NETCASTIMAGE, value);
    }

    public void setNetcastLink(String value) {
	set(SetNetcastChannelAction.TYPE_NETCASTLINK, value);
    }

    public void setEmail(String value) {
	set(SetNetcastChannelAction.TYPE_EMAIL, value);
    }

    public void setPubdate(String value) {
	set(SetNetcastChannelAction.TYPE_PUBDATE, value);
    }

    /**
     * Only the leading selection is checked, but the action receives the whole selection. An empty
     * selection or a rejected lead returns without running an action, and any exception is printed
     * and swallowed.
     */
    private void set(int type, String value) {
	DocumentEditor docEditor = getDocumentEditor();
	Object[] objs = selectionModel.getSelection();
	if (objs.length < 1)
	    return;
	if (!acceptsLeadingSelection())
	    return;
	try {
	    Long key = new Long(System.currentTimeMillis());
	    SetNetcastChannelAction action = new SetNetcastChannelAction(docEditor, objs, type, value, key);
	    docEditor.getActionManager().perform(action);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    protected void addEpisode(VisualNetcastChannel channel, VisualNetcastEpisode episode) {
        DocumentEditor docEditor = getDocumentEditor();
	try {
	    // LockedException is the only failure caught here; it is printed, and the episode is not
	    // added.
	    AddAction action = new AddAction(docEditor, channel, episode, 0, false, 0);
	    docEditor.getActionManager().perform(action);
	} catch (LockedException e) {
	    e.printStackTrace();
	}
    }

    protected void removeEpisode(VisualNetcastEpisode episode) {
	DocumentEditor docEditor = getDocumentEditor();
	try {
	    // The action is built before the casts below. If the episode's ancestors are not a channel
	    // inside a scroll pane inside a netcast, a ClassCastException escapes and nothing is
	    // removed.
	    RemoveAction action = new RemoveAction(docEditor, new DocumentNode[] {episode});
	    VisualNetcastChannel channel = (VisualNetcastChannel) episode.getParent();
	    VisualScrollPane scroll = (VisualScrollPane) channel.getParent();
	    VisualNetcast netcast = (VisualNetcast) scroll.getParent();
	    // After removal, the selection becomes the channel, its scroll pane and the netcast.
	    action.setSelectionAfterAction(new DocumentNode[] {channel,scroll,netcast});
	    docEditor.getActionManager().perform(action);
	} catch (LockedException e) {
	    e.printStackTrace();
	}
    }

    protected VisualNetcastChannel getChannel() {
	getDocumentEditor();
	Object[] objs = selectionModel.getSelection();
	if (objs.length < 1)
	    return null;
	// Returns null for an empty selection or a lead outside any netcast.
	DocumentNode lead = selectionModel.getLeadingSelection();
	if (!acceptsObject(lead))
	    return null;
	if (lead instanceof VisualNetcast)
	    lead = ((VisualNetcast) lead).getChannel();
	// A netcast or an episode is resolved to its channel.
	if (lead instanceof VisualNetcastEpisode)
	    lead = ((VisualNetcastEpisode) lead).getChannel();
	// A lead that passes acceptsObject only through an ancestor, such as a node inside an episode,
	// is not resolved to a channel. It is logged to stderr and gives null.
	if (!(lead instanceof VisualNetcastChannel)) {
	    System.err.println ("Expecting a VisualNetcastChannel, but I got a " + lead);
	    return null;
	}
	return (VisualNetcastChannel) lead;
    }
}
