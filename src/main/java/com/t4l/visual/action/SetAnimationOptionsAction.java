/*
 * Writes three playback flags onto each animation member in the editor's current selection. The
 * public constructor narrows the selection and passes it on to the private constructor, which
 * builds the runnable.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.animation.VisualAnimationMember;

/** Sets how the selected animation members play: looping, with controls, starting by themselves. */
public class SetAnimationOptionsAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public SetAnimationOptionsAction(DocumentEditor docEditor, boolean looping, boolean showControls, boolean autoplay)
			throws LockedException {
		this(docEditor, DocumentNodeUtils.isolateInstancesOf(docEditor.getSelectionModel().getSelection(),
				VisualAnimationMember.class), looping, showControls, autoplay);
	}

	private SetAnimationOptionsAction(DocumentEditor docEditor, final DocumentNode[] members, final boolean looping,
			final boolean showControls, final boolean autoplay) throws LockedException {
		super(docEditor, members, new Runnable() {
			public void run() {
				for (int i = 0; i < members.length; i++) {
					// All three flags are written every time, so a member's earlier values are
					// replaced even when only one option differs. Each member is then marked
					// dirty.
					members[i].setValue(VisualAnimationMember.LOOPING_KEY, Boolean.valueOf(looping));
					members[i].setValue(VisualAnimationMember.SHOW_CONTROLS_KEY, Boolean.valueOf(showControls));
					members[i].setValue(VisualAnimationMember.AUTOPLAY_KEY, Boolean.valueOf(autoplay));
					((VisualAnimationMember) members[i]).setDirty(true);
				}
			}
		});
	}
}
