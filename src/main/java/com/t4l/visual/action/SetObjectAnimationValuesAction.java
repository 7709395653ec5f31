package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.ObjAnimationPropertiesEditor;
import com.t4l.visual.VisualMember;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Sets values of the object animations of members (see ObjAnimationPropertiesEditor.setValue for
 * the keys). A Hashtable can't hold null, so NULL_VALUE stands for it. Changes with one event
 * key merge.
 */
public class SetObjectAnimationValuesAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	/** Stands for null among the values. */
	public static final Object NULL_VALUE = new NullValue();

	private static class NullValue implements Serializable {
		private static final long serialVersionUID = 1L;

		public String toString() {
			return "null";
		}
	}

	final Object eventKey;

	public SetObjectAnimationValuesAction(DocumentEditor docEditor, final VisualMember[] members, final Hashtable values,
			Object eventKey) throws LockedException {
		super(docEditor, members, new Runnable() {
			public void run() {
				for (int i = 0; i < members.length; i++) {
					// a path type chosen without a shape gets its path from the member's bounds
					if (values.get("pathType") instanceof String && !values.containsKey("shape")) {
						members[i].getObjectAnimationSequence().setPathType((String) values.get("pathType"), members[i].getBoundsWithoutEffects());
					}
					Enumeration keys = values.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						Object value = values.get(key);
						ObjAnimationPropertiesEditor.setValue(members[i], key, value instanceof NullValue ? null : value);
					}
					members[i].setDirty(true);
				}
			}
		});
		this.eventKey = eventKey;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof SetObjectAnimationValuesAction) || eventKey == null) return false;
		SetObjectAnimationValuesAction earlier = (SetObjectAnimationValuesAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		before = earlier.before;
		return true;
	}
}
