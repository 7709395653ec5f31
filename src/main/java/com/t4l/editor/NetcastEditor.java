/*
 * Handles selections inside netcasts at the netcast level. It collects the netcasts behind the
 * current selection and toggles subscription-link visibility through one SetNetcastAction run by
 * the action manager.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetNetcastAction;
import com.t4l.visual.netcast.VisualNetcast;

import javax.swing.JComponent;

public class NetcastEditor extends Editor {
    public NetcastEditor(ApplicationFrame appFrame) {
	super(appFrame);
    }

    public boolean acceptsObject(DocumentNode obj) {
	if (obj instanceof VisualNetcast)
	    return true;
	DocumentNode node = obj;
	// Any node nested anywhere under a netcast is accepted, not only the netcast itself.
	if (node.isDescendantOf(VisualNetcast.class))
	    return true;
	return false;
    }

    public JComponent[][] getComponents() {
	return new JComponent[][] { new JComponent[0] };
    }

    public boolean acceptsSelection() {
	return acceptsLeafNodesInSelection(true);
    }

    /**
     * First pass replaces each entry with its nearest VisualNetcast ancestor, or itself, and
     * counts hits; other entries become null. Second pass compacts the hits. For example, [episode
     * in netcast N, unrelated node] gives [N, null], count 1, and result [N]. Duplicates are kept,
     * so two episodes of N yield N twice.
     */
    public VisualNetcast[] getNetcasts() {
	DocumentEditor docEditor = getDocumentEditor();
	Object[] objs = docEditor.getSelectionModel().getSelection();
	int ctr = 0;
	for (int i=0; i<objs.length; i++) {
	    DocumentNode node = (DocumentNode) objs[i];
	    while (node != null && !(node instanceof VisualNetcast))
		node = node.getParent();
	    if (node != null) {
		objs[i] = node;
		ctr++;
	    } else {
		objs[i] = null;
	    }
	}
	VisualNetcast[] result = new VisualNetcast[ctr];
	ctr = 0;
	for (int i=0; i<objs.length; i++) {
	    if (objs[i] != null)
		result[ctr++] = (VisualNetcast) objs[i];
	}
	return result;
    }

    public void updateComponents() {
    }

    /**
     * Only the leading selection is checked before the whole selection is passed to the action. An
     * empty selection or a rejected lead returns, and exceptions are printed and swallowed.
     */
    protected void setSubscriptionLinksVisible(boolean value) {
	DocumentEditor docEditor = getDocumentEditor();
	DocumentNode[] objs = docEditor.getSelectionModel().getSelection();
	if (objs.length < 1)
	    return;
	DocumentNode lead = selectionModel.getLeadingSelection();
	if (!acceptsObject(lead))
	    return;
	try {
	    Long key = new Long(System.currentTimeMillis());
	    SetNetcastAction action = new SetNetcastAction(docEditor, objs, value, key);
	    docEditor.getActionManager().perform(action);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

}
