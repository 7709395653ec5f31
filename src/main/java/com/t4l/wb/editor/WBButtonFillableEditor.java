/*
 * Fill editor for button backgrounds. It accepts buttons, button groups and members whose parent
 * group is a button, and it labels its fill control with a background string. The fillable
 * selection replaces each selected group with the first shape found in it, and drops non-groups
 * and groups without shapes, so the fill is applied to those shapes.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Fillable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualButton;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

public class WBButtonFillableEditor extends BasicFillableEditor {

  public WBButtonFillableEditor(ApplicationFrame f) {
    super(f, false);
  }

  public String getFillLabelText() {
    return Strings.Get("WBButtonFillableEditor.Background");
  }

  public boolean acceptsObject(DocumentNode obj) {
    if (obj instanceof VisualButton)
      return true;
    if (obj instanceof VisualMember) {
      VisualGroup g = ((VisualMember) obj).getParentGroup((VisualMember) obj);
      if (g!=null && g.isButton())
        return true;
    }
    if (obj instanceof VisualGroup) {
      VisualGroup g = (VisualGroup)obj;
      if (g.isButton())
        return true;
    }
    return false;
  }

  /**
   * Depth-first search in child order: a nested group is searched fully before its later siblings,
   * and null means no shape exists at any depth.
   */
  private VisualShape findFirstShape(VisualGroup g) {
    for (int i = 0; i < g.getChildCount(); i++) {
      VisualMember m = (VisualMember)g.getChildAt(i);
      if (m instanceof VisualShape) {
        return (VisualShape)m;
      } else if (m instanceof VisualGroup) {
        VisualShape s = findFirstShape((VisualGroup)m);
        if (s!=null) return s;
      }
    }
    return null;
  }
  
  public boolean showFileFills() {
    return true;
  }

  public Fillable getLeadFillable() {
    // Returns the first Fillable among getFillables; an empty array, or one without a Fillable,
    // gives null.
    Object[] fillables = getFillables();
    if (fillables.length==0) return null;
    for (int i = 0; i < fillables.length; i++) {
      if (fillables[i] instanceof Fillable)
        return (Fillable) fillables[i];
    }
    return null;
  }

  public DocumentNode[] getFillableSelection() {
    // Rewrites the array from getSelection in place. The first pass swaps each group for its first
    // shape and nulls everything else while counting non-nulls, and the second pass compacts them.
    // Example: [button group, text box] becomes [first shape of the group].
    DocumentNode[] selection = getSelectionModel().getSelection();
    int size = 0;
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] instanceof VisualGroup) {
        selection[i] = findFirstShape((VisualGroup) selection[i]);
        if (selection[i] != null)
          size ++;
      } else {
        selection[i] = null;
      }
    }
    DocumentNode[] result = new DocumentNode[size];
    size = 0;
    for (int i = 0; i < selection.length; i++) {
      if (selection[i] != null)
        result[size ++] = selection[i];
    }
    return result;
  }

}
