package com.t4l.html.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.action.SetValueAction;

import java.util.Arrays;

/**
 * Sets the HTML alt tag ("html.alttag") of the objects; the exported page shows it in place of
 * an image, and a member with an alt tag is named after it.
 */
public class SetAltTagAction extends SetValueAction {
	private static final long serialVersionUID = 1L;

	public static final String ALT_TAG_KEY = "html.alttag";

	String altTag;

	Object[] oldNames;

	public SetAltTagAction(DocumentEditor docEditor, Object[] objs, String altTag, Object eventKey) throws LockedException {
		super(docEditor, DocumentNodeUtils.toDocumentNodeArray(Arrays.asList(objs)), ALT_TAG_KEY, altTag, eventKey);
		this.altTag = altTag;
	}

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		if (oldNames == null) {
			oldNames = new Object[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldNames[i] = ((DocumentNode) obj[i]).getValue(DocumentNode.NAME_KEY);
			}
		}
		super.doWork();
		if (altTag.length() > 0) {
			for (int i = 0; i < obj.length; i++) {
				((DocumentNode) obj[i]).setName(altTag);
			}
		}
	}

	protected void undoWork() throws Exception {
		super.undoWork();
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			((DocumentNode) obj[i]).setName((String) oldNames[i]);
		}
	}
}
