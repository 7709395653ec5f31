/*
 * Sets one alpha value on each node of a given array that implements HasTransparency, as an
 * undoable action. The constructor filters the array, rejects an empty result, and keeps the
 * selection unchanged after the action. The first doWork records each node's alpha by index, and
 * undoWork restores those values. Actions that share a non-null eventKey merge, adopting the
 * earlier record so that one undo reverts the whole run.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

public class SetTransparencyAction extends Action {

  /**
   * Kept boxed so the same value is passed to setAlpha for every node.
   */
  Float newTransparency;

  Float[] oldTransparencies;

  Object eventKey;
  
  public SetTransparencyAction(DocumentEditor docEditor, DocumentNode[] obj,
      float newTransparency, Object eventKey)
      throws LockedException 
  {
    this(docEditor, obj, new Float(newTransparency), eventKey);
  }

  public SetTransparencyAction(DocumentEditor docEditor, DocumentNode[] obj,
      Float newTransparency, Object eventKey)
      throws LockedException 
  {
    super(docEditor, isolateTransparentObjects(obj));
    this.newTransparency = newTransparency;
    this.eventKey = eventKey;
    if (getChangedObjects().length == 0) {
      throw new IllegalArgumentException("Illegal attempt to change the transparency " +
          "when there are no visual members provided.");
    }
    // The selection after the action is the same as before it.
    setSelectionAfterAction(getSelectionBeforeAction());
  }
  
  public static DocumentNode[] isolateTransparentObjects(DocumentNode[] array) {
    return DocumentNodeUtils.isolateInstancesOf(array, HasTransparency.class);
  }

  /**
   * The cast requires the earlier action to be a SetTransparencyAction. Taking its
   * oldTransparencies means undo restores the alphas from before the first merged change.
   */
  public boolean concatenateAfter(Action earlierAction) {
    SetTransparencyAction earlier = (SetTransparencyAction) earlierAction;
    if (earlier.eventKey == null || eventKey == null) {
    	return false;
    }
    if (!earlier.eventKey.equals(eventKey)) return false;
    oldTransparencies = earlier.oldTransparencies;
    return true;
  }

  public void doWork() {
    Object[] obj = getChangedObjects();
    // The alphas are recorded only once, so a redo or a merged run does not overwrite the true
    // originals.
    if (oldTransparencies == null) {
      oldTransparencies = new Float[obj.length];
      for (int i = 0; i < obj.length; i++) {
        oldTransparencies[i] =
          new Float(((HasTransparency) obj[i]).getAlpha());
      }
    }
    for (int i = 0; i < obj.length; i++) {
      ((HasTransparency) obj[i]).setAlpha(newTransparency);
    }
  }

  public void undoWork() {
    Object[] obj = getChangedObjects();
    for (int i = 0; i < obj.length; i++) {
      ((HasTransparency) obj[i]).setAlpha(oldTransparencies[i]);
    }
  }

}
