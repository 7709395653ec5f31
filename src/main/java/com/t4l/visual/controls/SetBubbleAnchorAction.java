/*
 * An undoable action that sets a bubble's anchor point. Actions that share a non-null event key
 * merge into one undo step, keeping the anchor from before the first one. A hook resets the
 * transform handles when the editor holds a "visualTransformControls" entry.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;

import java.awt.geom.Point2D;

class SetBubbleAnchorAction
  extends Action
{
  Point2D
    newAnchor,
    oldAnchor;
  
  Object 
    eventKey;
  
  private static final long serialVersionUID = 1L;
  
  
  
  /**
   * Set the anchor of the bubble; afterwards the transform handles are reset.
   */
  public SetBubbleAnchorAction(DocumentEditor docEditor, VisualBubble bubble, 
    Point2D anchor, Object eventKey)
    throws LockedException
  {
    super(docEditor,new DocumentNode[] { bubble});
    newAnchor=anchor;
    this.eventKey=eventKey;
    addActionHook(new Runnable(){public void run()
      {
        VisualTransformControls vtc=(VisualTransformControls) getDocumentEditor()
          .get("visualTransformControls",null);
        if (vtc!=null) vtc.resetHandles();
      }});
  }
  
  
  protected boolean concatenateAfter(Action earlierAction)
  {
    // The earlier action must be a SetBubbleAnchorAction, or this cast throws.
    SetBubbleAnchorAction prev = (SetBubbleAnchorAction)earlierAction;
    // Actions with the same event key merge, keeping the earlier action's old anchor.
    if (eventKey!=null && prev.eventKey!=null)
    {
      if (!eventKey.equals(prev.eventKey)) return false;
      oldAnchor=prev.oldAnchor;
      return true;
    }
    return false;
  }
    
  
  protected void doWork() throws Exception 
  {
    DocumentNode changed[] = getChangedObjects();
    // The old anchor is read only on the first run and only from the first bubble. Merged actions
    // and redo keep the anchor captured earlier.
    if (oldAnchor==null)
      oldAnchor = ((VisualBubble)changed[0]).getBubbleAnchor();
    for (int i = 0; i < changed.length; i++)
    {
      VisualBubble b=(VisualBubble)changed[i];
      b.setBubbleAnchor(this.newAnchor);
    }
  }
    
  protected void undoWork() throws Exception 
  {
    DocumentNode changed[] = getChangedObjects();
    for (int i = 0; i < changed.length; i++)
    {
      VisualBubble b=(VisualBubble)changed[i];
      // Every bubble gets the same old anchor back, taken from the first bubble.
      b.setBubbleAnchor(this.oldAnchor);
    }
  }
}
