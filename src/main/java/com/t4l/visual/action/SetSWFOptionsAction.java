/*
 * Sets the looping flag on the VisualSWFMember objects among the editor's selected leaf objects,
 * as an undoable action. The constructor filters the leaf objects down to SWF members and throws
 * if none remain. The first doWork call records each member's previous looping flag under its ID,
 * and undoWork restores the flags from that record.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualSWFMember;

import java.util.Hashtable;

/**
 * An Action that specifies the options of a movie that control
 * how they are displayed.
 */
public class SetSWFOptionsAction extends Action {

  // Maps member IDs to their original looping option
  Hashtable originals;

  /**
   * The looping value that doWork applies to every member.
   */
  boolean newLoop;

  public SetSWFOptionsAction(DocumentEditor docEditor, boolean newLoop)
      throws LockedException {
    super(
        docEditor,
        isolateVisualSWFMembers(docEditor.getSelectionModel().getLeafObjects())
    );
    this.newLoop = newLoop;
    // The check runs after super has already received the filtered array, so an empty selection,
    // or one with no SWF members, fails with an unchecked exception.
    if (getChangedObjects().length == 0) {
      throw new RuntimeException("No objects in the selection were VisualSWFMember, "
          + "or the selection was empty.");
    }
  }
  
  /**
   * Uses two passes, one to count matches and one to fill an array of exactly that size. For
   * example, [swf, shape, swf] gives an array of two SWF members in their original order, and null
   * entries fail instanceof and are skipped.
   */
  public static VisualComponent[] isolateVisualSWFMembers(Object[] obj) {
    int ctr = 0;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualSWFMember) ctr++;
    }
    VisualComponent[] c = new VisualComponent[ctr];
    ctr = 0;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualSWFMember) c[ctr++] = (VisualSWFMember) obj[i];
    }
    return c;
  }
  
  /**
   * Never merges with an earlier action, so each looping change is its own undo step.
   */
  protected boolean concatenateAfter(Action earlierAction) {
    return false;
  }

  protected void doWork() throws Exception {
    Object[] obj = getChangedObjects();

    // The flags are recorded only on the first run, so a redo after an undo does not record
    // newLoop as the original value.
    if (originals == null) {
      originals = new Hashtable();
      for (int i = 0; i < obj.length; i++) {
        VisualSWFMember member = (VisualSWFMember) obj[i];
        // The flag is wrapped in a one-element array because Hashtable values must be objects.
        boolean[] old = new boolean[]{ member.isLooping() };
        originals.put(new Long(member.getID()), old);
      }
    }

    for (int i = 0; i < obj.length; i++) {
      VisualSWFMember member = (VisualSWFMember) obj[i];
      member.setLooping(newLoop);
    }
  }
  
  protected void undoWork() throws Exception {
    Object[] obj = getChangedObjects();
    for (int i = 0; i < obj.length; i++) {
      VisualSWFMember member = (VisualSWFMember) obj[i];
      // Requires doWork to have run first so that originals has been filled.
      boolean[] loop = (boolean[]) originals.get(new Long(member.getID()));
      member.setLooping(loop[0]);
    }
  }

}
