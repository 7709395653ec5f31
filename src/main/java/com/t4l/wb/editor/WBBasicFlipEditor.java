/*
 * Restricts the base flip editor. It rejects any selection with more than one leaf inside a table.
 * It also rejects shapes inside tables, members of non-transformable or button groups, buttons and
 * their descendants, heavyweight members, and any selection that has a text-box scroll pane. A
 * flip first goes to the visual transform controls; if they do not handle it, a FlipAction on
 * getObjects is performed through the document editor's action manager.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.editor.gui.BasicTextBoxEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualButton;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualTransformControls;

import java.util.Vector;

public class WBBasicFlipEditor extends BasicFlipEditor {

  public WBBasicFlipEditor(ApplicationFrame frame) {
    super(frame);
  }

  public boolean acceptsSelection() {
    boolean b = super.acceptsSelection();
    if (!b)
      return false;

    Object[] selection=getSelectionModel().getLeafObjects();

    // Counts selected leaves that have a VisualTable ancestor. Example: two cells of one table
    // give 2 and are rejected, while one cell plus a shape outside the table gives 1 and passes.
    int insideTable = 0;

    for (int i = 0; i < selection.length; i++) {
      DocumentNode v = (DocumentNode) selection[i];

      if (v.isDescendantOf(VisualTable.class))
        insideTable ++;

    }

    if (insideTable > 1) {
      return false;
    }

    return b;
  }

  public boolean acceptsObject(DocumentNode obj) {
    DocumentNode v = obj;

    if ((v instanceof VisualShape) && v.isDescendantOf(VisualTable.class)) {
      return false;
    }

    if (obj instanceof VisualMember) {
      // The relevant group is the member's parent group, unless the member is itself a group.
      VisualGroup g = ((VisualMember) obj).getParentGroup((VisualMember) obj);
      if (obj instanceof VisualGroup)
        g = (VisualGroup) obj;
      if (g != null && !(g instanceof CanTransform)) {
        return false;
      }
      if (g != null && g.isButton()) {
        return false;
      }
      // This test depends on the whole selection, not on obj, so a text-box scroll pane anywhere
      // in the selection rejects every VisualMember.
      if (BasicTextBoxEditor.getScrollPane(getSelectionModel()) != null) {
        return false;
      }
    }

    if ((v instanceof VisualButton) || v.isDescendantOf(VisualButton.class))
      return false;

    if (obj instanceof HeavyweightVisualMember) {
      return false;
    } else {
      return super.acceptsObject(obj);
    }

  }

  public void flipHorizontal() {
    VisualTransformControls vtc = getVisualTransformControls();
    // A true return from the transform controls means they performed the flip themselves, so no
    // FlipAction is built.
    if ((vtc!=null) && (vtc.flipHorizontal())) return;
    
    try {
      FlipAction action = new FlipAction(getDocumentEditor(), getObjects(), true);
      // The selection after the flip is set to the selection before it, so the same objects stay
      // selected.
      action.setSelectionAfterAction(action.getSelectionBeforeAction());
      // A LockedException from building or performing the action is caught, and the flip then does
      // nothing.
      getDocumentEditor().getActionManager().perform(action);
    } catch (LockedException locked) {}
  }

  public void flipVertical() {
    VisualTransformControls vtc = getVisualTransformControls();
    if ((vtc!=null) && (vtc.flipVertical())) return;
    
    try {
      FlipAction action = new FlipAction(getDocumentEditor(), getObjects(), false);
      action.setSelectionAfterAction(action.getSelectionBeforeAction());
      getDocumentEditor().getActionManager().perform(action);
    } catch (LockedException locked) {}
  }

  public VisualMember[] getObjects() {
    // Collects one entry per distinct result of getButtonGroup, so several leaves that map to the
    // same object are flipped once; an empty selection returns null.
    Vector v = new Vector();
    Object[] s = getSelectionModel().getLeafObjects();
    for (int i = 0; i < s.length; i++) {
      VisualMember obj = getButtonGroup((VisualMember) s[i]);
      if (!v.contains(obj))
        v.add(obj);
    }
    if (v.size() == 0)
      return null;
    return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
  }

  protected VisualMember getButtonGroup(VisualMember m) {
    // Accepted text boxes and scroll panes resolve to their parent group when that group is a
    // button. Other accepted members resolve to themselves, and everything else resolves to null.
    if (acceptsObject(m)) {
      if ((m instanceof VisualTextBox) || (m instanceof VisualScrollPane)) {
        VisualGroup g = m.getParentGroup(m);
        if (g != null && g.isButton())
          return (VisualMember) g;
      } else {
        return m;
      }
    }
    return null;
  }
}
