/*
 * Edits the properties of the episode addressed by the selection and removes the selected episode.
 * Each setter passes one SetNetcastEpisodeAction type constant to set(), which runs that action
 * over the selection through the action manager. acceptsObject resolves a netcast to its channel
 * and a scroll pane to its first child, and it accepts a channel only while the channel has a
 * selected episode. A document-manager listener schedules updateComponents after episode-set
 * actions. The constructor also stores this editor in the document manager under a shared key.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.SetNetcastEpisodeAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class NetcastEpisodeEditor extends Editor {
    /**
     * Key under which the document manager holds an instance of this editor for lookup.
     */
    public static final String NETCAST_EPISODE_EDITOR_KEY = "netcast episode editor pointer";

    public NetcastEpisodeEditor(final ApplicationFrame appFrame) {
	super(appFrame);
	getDocumentManager().addActionListener(new ActionListener() {
        Runnable updateRunnable = new Runnable() {
            public void run() {
                NetcastEpisodeEditor.this.updateComponents();
            }
        };
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if (src instanceof SetNetcastEpisodeAction)
                SwingUtilities.invokeLater(updateRunnable);
        }
        });
	// Only the first instance is stored; later instances leave the stored one in place.
	if (getDocumentManager().get(NETCAST_EPISODE_EDITOR_KEY, null) == null)
	    getDocumentManager().set(NETCAST_EPISODE_EDITOR_KEY, this);
    }

    /**
     * For example, a netcast whose channel has no selected episode is rejected, while a bare
     * episode is accepted directly.
     */
    public boolean acceptsObject(DocumentNode obj) {
	if (obj instanceof VisualNetcast)
	    obj = ((VisualNetcast) obj).getChannel();
	if (obj instanceof VisualScrollPane)
	    obj = ((VisualScrollPane) obj).getChildAt(0);
	if (obj instanceof VisualNetcastChannel) {
	    return ((VisualNetcastChannel) obj).getSelectedEpisode() != null;
	}
	return obj instanceof VisualNetcastEpisode;
    }

    public JComponent[][] getComponents() {
	return new JComponent[][] { new JComponent[0] };
    }

    public boolean acceptsSelection() {
	return acceptsAllInSelection(true);
    }

    public void updateComponents() {
    }

    public void setName(String value) {
	set(SetNetcastEpisodeAction.TYPE_NAME, value);
    }

    /**
     * Sets the episode's TYPE_AUTHOR field.
     */
    public void setAuthro(String value) {
	set(SetNetcastEpisodeAction.TYPE_AUTHOR, value);
    }

    public void setCopyright(String value) {
	set(SetNetcastEpisodeAction.TYPE_COPYRIGHT, value);
    }

    public void setDescription(String value) {
	set(SetNetcastEpisodeAction.TYPE_DESCRIPTION, value);
    }

    public void setNetcastLink(String value) {
	set(SetNetcastEpisodeAction.TYPE_NETCASTLINK, value);
    }

    public void setPubdate(String value) {
	set(SetNetcastEpisodeAction.TYPE_PUBDATE, value);
    }

    /**
     * Validates only the lead against acceptsObject, then passes the whole selection to the
     * action. An empty selection or a rejected lead returns, and any exception is printed and
     * swallowed.
     */
    private void set(int type, String value) {
	DocumentEditor docEditor = getDocumentEditor();
	DocumentNode[] objs = selectionModel.getSelection();
	if (objs.length < 1)
	    return;
	DocumentNode lead = selectionModel.getLeadingSelection();
	if (!acceptsObject(lead))
	    return;
	try {
	    Long key = new Long(System.currentTimeMillis());
	    SetNetcastEpisodeAction action = new SetNetcastEpisodeAction(docEditor, objs, type, value, key);
	    docEditor.getActionManager().perform(action);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Removes the episode selected within the lead's channel. Only a scroll pane, netcast or
     * channel lead gives a channel here. An episode lead passes acceptsObject, but channel stays
     * null, so the method returns without removing anything.
     */
    protected void removeEpisode() {
	DocumentEditor docEditor = getDocumentEditor();
	DocumentNode[] objs = selectionModel.getSelection();
	if (objs.length < 1)
	    return;
	DocumentNode lead = selectionModel.getLeadingSelection();
	if (!acceptsObject(lead))
	    return;
	VisualNetcastChannel channel = null;
	VisualNetcastEpisode episode = null;
	// The scroll pane is unwrapped before the netcast check, the reverse of the order in
	// acceptsObject.
	if (lead instanceof VisualScrollPane)
	    lead = ((VisualScrollPane) lead).getChildAt(0);
	if (lead instanceof VisualNetcast)
	    lead = ((VisualNetcast) lead).getChannel();
	if (lead instanceof VisualNetcastChannel)
	    channel = (VisualNetcastChannel) lead;
	if (channel != null)
	    episode = channel.getSelectedEpisode();
	if (episode == null)
	    return;
	try {
	    RemoveAction action = new RemoveAction(docEditor, new DocumentNode[] {episode});
	    // Assumes the channel sits inside a scroll pane inside a netcast. The selection after
	    // removal becomes those three nodes.
	    VisualScrollPane scroll = (VisualScrollPane) channel.getParent();
	    VisualNetcast netcast = (VisualNetcast) scroll.getParent();
	    action.setSelectionAfterAction(new DocumentNode[] {channel,scroll,netcast});
	    docEditor.getActionManager().perform(action);
	} catch (LockedException e) {
	    e.printStackTrace();
	}
    }
}
