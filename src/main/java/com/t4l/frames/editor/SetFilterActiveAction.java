/*
 * Records each selected visual member's filter-active value once, sets every member to one state
 * and marks it dirty; undo writes the recorded values back one for one. Actions with an equal
 * non-null event key merge, so a run of toggles undoes in one step to the state before the first.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

/**
 * Turns the image filters of the selected visual members on or off.
 */
public class SetFilterActiveAction extends Action {

   private static final long serialVersionUID = 1L;

   final boolean active;
   Object[] oldValues;
   Object eventKey;

   public SetFilterActiveAction(DocumentEditor docEditor, boolean active, Object eventKey) throws LockedException {
      // The changed objects are only the VisualMember instances in the selection, which is what
      // lets doWork and undoWork cast every one of them.
      super(docEditor, DocumentNodeUtils.isolateInstancesOf(docEditor.getSelectionModel().getSelection(), VisualMember.class));
      this.active = active;
      this.eventKey = eventKey;
      // Selection after the action is the same as before, so doing or undoing it leaves the
      // selection unchanged.
      setSelectionAfterAction(getSelectionBeforeAction());
   }

   protected void doWork() throws Exception {
      DocumentNode[] obj = getChangedObjects();
      // Filled only while still null, so old values taken on an earlier run, or handed over by
      // concatenateAfter, are kept when the action is redone.
      if (oldValues == null) {
         oldValues = new Object[obj.length];
         for (int i = 0; i < obj.length; i++) {
            oldValues[i] = obj[i].getValue(VisualMember.FILTER_ACTIVE_KEY);
         }
      }
      for (int i = 0; i < obj.length; i++) {
         ((VisualMember) obj[i]).setFilterActive(active);
         ((VisualMember) obj[i]).setDirty(true);
      }
   }

   protected void undoWork() throws Exception {
      DocumentNode[] obj = getChangedObjects();
      for (int i = 0; i < obj.length; i++) {
         obj[i].setValue(VisualMember.FILTER_ACTIVE_KEY, oldValues[i]);
         ((VisualMember) obj[i]).setDirty(true);
      }
   }

   /** Merges with an earlier one of the same event key, keeping its old values. */
   protected boolean concatenateAfter(Action earlierAction) {
      SetFilterActiveAction earlier = (SetFilterActiveAction) earlierAction;
      // A null key never merges; otherwise this action takes the earlier one's old values, so undo
      // goes back past both.
      if (eventKey == null || !eventKey.equals(earlier.eventKey)) return false;
      oldValues = earlier.oldValues;
      return true;
   }
}
