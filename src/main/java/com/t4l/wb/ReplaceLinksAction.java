/*
 * An undoable action that repoints hyperlinks whose broken File targets now have chosen
 * replacements. The constructor picks the affected members from a broken-link table whose values
 * are either one member or a Vector of members, keeping only files that also appear as keys in the
 * fixed table. doWork snapshots each member's original link state on its first run, keyed by
 * member ID, and then rewrites the links. undoWork restores from that snapshot. Text boxes replace
 * their own links; any other member changes only its first hyperlink.
 */
package com.t4l.wb;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.html.Hyperlink;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ReplaceLinksAction extends Action {

	Hashtable fixedLinks;
	Hashtable originals;

	/**
	 * Gathers members only for broken files that have a replacement. For example, broken {a→m1,
	 * b→[m2,m3]} with fixed {a→x} yields [m1]. Values that are neither a member nor a Vector are
	 * skipped.
	 */
	private static VisualMember[] getChangedMembers(Hashtable fixedLinks, Hashtable brokenLinks) {
		Vector changed = new Vector();
		for (Enumeration e = brokenLinks.keys(); e.hasMoreElements(); ) {
			File badFile = (File) e.nextElement();
			if (fixedLinks.containsKey(badFile)) {
				Object obj = brokenLinks.get(badFile);
				if (obj instanceof VisualMember)
					changed.add(obj);
				else if (obj instanceof Vector)
					changed.addAll((Vector) obj);
			}
		}
		return (VisualMember[]) changed.toArray(new VisualMember[changed.size()]); 
	}

	public ReplaceLinksAction(DocumentEditor docEditor, Hashtable fixedLinks, Hashtable brokenLinks) throws LockedException {
		super(docEditor,
		getChangedMembers(fixedLinks, brokenLinks),
		docEditor.getSelectionModel().getSelection(),
		docEditor.getSelectionModel().getSelection());
		// Cloned, so that later changes to the caller's table do not change what later runs of
		// doWork apply.
		this.fixedLinks = (Hashtable) fixedLinks.clone();
	}
	
	/**
	 * Declines to be combined with an earlier action.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
	
	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		// The snapshot is taken once, and later runs reuse it. A member with more than one link is
		// cloned whole; otherwise only its single hyperlink is cloned.
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				VisualMember m = (VisualMember) obj[i];
				Hyperlink[] links = m.getLinks();
				if (links.length > 1)
					originals.put(new Long(m.getID()), m.cloneNode());
				else
					originals.put(new Long(m.getID()), links[0].clone());
			}
		}
		for (int i = 0; i < obj.length; i++) {
			VisualMember m = (VisualMember) obj[i];
			if (m instanceof VisualTextBox)
				((VisualTextBox) m).replaceLinks(fixedLinks);
			else {
				Hyperlink[] links = m.getLinks();
				// Only File targets are replaced. A file with no entry in fixedLinks sets the
				// target to null.
				if (links[0].getObject() instanceof File) {
					File badFile = (File) links[0].getObject();
					links[0].setObject(fixedLinks.get(badFile));
				}
			}
		}
	}
	
	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			VisualMember m = (VisualMember) obj[i];
			Object original = originals.get(new Long(m.getID()));
			// A whole-node snapshot is restored with assign. A hyperlink snapshot restores only
			// the first link's target object.
			if (original instanceof VisualMember)
				m.assign(original);
			else {
				Hyperlink[] links = m.getLinks();
				links[0].setObject(((Hyperlink) original).getObject());
			}
		}
	}
}
