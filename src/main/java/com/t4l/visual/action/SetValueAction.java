/*
 * Sets a keyed value on document nodes as an undoable action. By default the nodes are the current
 * selection. The first doWork records each node's old value by index, and undoWork writes those
 * values back. Actions with equal non-null event keys merge, so undo restores the values from
 * before the first change.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

public class SetValueAction extends Action {

  Object newValue;

  String key;
  
  // Object that, when the same, means concatenate this action to the previous one
  Object eventKey;

  Object[] oldValues;

  /**
   * Acts on the editor's current selection.
   */
  public SetValueAction(DocumentEditor docEditor, String key, String newValue, Object eventKey)
      throws LockedException {
  	this(docEditor,docEditor.getSelectionModel().getSelection(), key,newValue,eventKey);
  }

  public SetValueAction(DocumentEditor docEditor, DocumentNode node, String key, Object newValue, 
      Object eventKey) throws LockedException {
  	this(docEditor,new DocumentNode[]{node},key,newValue,eventKey);
  }

  public SetValueAction(DocumentEditor docEditor, DocumentNode[] nodes, String key, Object newValue, 
      Object eventKey) throws LockedException 
  {
    super(docEditor, nodes); 
    this.key = key;
    this.newValue = newValue;

    this.eventKey = eventKey;
    
    // Throws if the superclass left no nodes to change.
    if (getChangedObjects().length == 0) {
      throw new IllegalArgumentException("No objects would be modified by this action.");
    }
  }

  protected void doWork() throws Exception {
    Object[] obj = getChangedObjects();

    // The old values are recorded only once, so a redo or a merged run keeps the true originals.
    if (oldValues == null) {
      oldValues = new Object[obj.length];

      for (int i = 0; i < obj.length; i++) {
        oldValues[i] = ((DocumentNode) obj[i]).getValue(key);
      }
    }

    // The same newValue reference is passed to every node.
    for (int i = 0; i < obj.length; i++) {
      ((DocumentNode) obj[i]).setValue(key, newValue);
    }
  }

  protected void undoWork() throws Exception {
    Object[] obj = getChangedObjects();
  
    for (int i = 0; i < obj.length; i++) {
      ((DocumentNode) obj[i]).setValue(key,oldValues[i]);
    }
  }

  protected boolean concatenateAfter(Action earlierAction) {
    SetValueAction earlier = (SetValueAction) earlierAction;
    if (earlier.eventKey == null || eventKey == null) return false;
    if (!earlier.eventKey.equals(eventKey)) return false;

    // Adopts the earlier record so that undo skips back to the values from before the merged run.
    oldValues = earlier.oldValues;
    return true;
  }

}
