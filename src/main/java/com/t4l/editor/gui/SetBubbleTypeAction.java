/*
 * Undoable action that sets the bubble and anchor type on one or more bubbles and remembers each
 * bubble's previous pair by node ID so undo can restore it. A hook registered by every instance
 * clears the cached shapes of the group holding each changed node.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

class SetBubbleTypeAction extends Action {

  private static final long serialVersionUID = 1L;

  public static ActionHook CLEAR_GROUPS_HOOK = new ActionHook() {

    public void run(Action action) {
      DocumentNode[] nodes = action.getChangedObjects();
      for (int i = 0; i < nodes.length; i++) {
        VisualGroup group = getGroup(nodes[i]);
        if (group != null) {
          group.clearCachedShapes(true);
        }
      }
    }

    // Walks up parents while the node is a VisualMember and returns the first VisualGroup found,
    // which may be the node itself; returns null once the chain leaves VisualMember.
    private VisualGroup getGroup(DocumentNode n) {
      while (n instanceof VisualMember) {
        if (n instanceof VisualGroup) {
          return (VisualGroup) n;
        }
        n = n.getParent();
      }
      return null;
    }
  };

  int newBubbleType, newAnchorType;

  Hashtable oldTypes;

  public SetBubbleTypeAction(DocumentEditor docEditor, VisualBubble bubble, int bubbleType,
      int anchorType) throws LockedException {
    this(docEditor, new VisualBubble[] { bubble }, bubbleType, anchorType);
  }

  public SetBubbleTypeAction(DocumentEditor docEditor, VisualBubble[] bubbles, int bubbleType,
      int anchorType) throws LockedException {
    super(docEditor, bubbles);
    newBubbleType = bubbleType;
    newAnchorType = anchorType;
    addActionHook(CLEAR_GROUPS_HOOK);
  }

  @Override
  protected boolean concatenateAfter(Action earlierAction) {
    return false;
  }

  @Override
  protected void doWork() throws Exception {
    DocumentNode[] bubbles = getChangedObjects();
    // Old values are captured only on the first run, so running again after an undo does not
    // overwrite them with the new types.
    if (oldTypes == null) {
      oldTypes = new Hashtable();
      for (int i = 0; i < bubbles.length; i++) {
        int type = ((VisualBubble) bubbles[i]).getBubbleType();
        int anchor = ((VisualBubble) bubbles[i]).getAnchorType();
        oldTypes.put(new Long(bubbles[i].getID()), new int[] { type, anchor });
      }
    }
    for (int i = 0; i < bubbles.length; i++) {
      ((VisualBubble) bubbles[i]).setBubble(newBubbleType, newAnchorType);
    }
  }

  @Override
  protected void undoWork() throws Exception {
    DocumentNode[] bubbles = getChangedObjects();
    for (int i = 0; i < bubbles.length; i++) {
      // Relies on doWork having run first, since oldTypes is filled there and keyed by the same
      // node IDs.
      int[] old = (int[]) oldTypes.get(new Long(bubbles[i].getID()));
      ((VisualBubble) bubbles[i]).setBubble(old[0], old[1]);
    }
  }
}
