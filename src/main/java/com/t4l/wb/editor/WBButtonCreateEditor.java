/*
 * Adds a "MakeButton" item to the object menu; the item calls group(true) to turn the selection
 * into a button. isEligible scores each object: -1 for types a button cannot hold, otherwise the
 * number of visual members, counted recursively through groups. The item is enabled only when no
 * selected object scores -1 and the total is above one. acceptsSelection uses the same test on
 * leaf objects and also needs at least one object that is not a text box.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.GroupingEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class WBButtonCreateEditor extends GroupingEditor {

  LocalizedMenuItem createButton;

  public WBButtonCreateEditor(ApplicationFrame appFrame, boolean everythingUngroupable) {
    super(appFrame, everythingUngroupable);
    createButton = makeMenuItem(Strings.Get("MakeButton"), null, Strings.getDefaultStrings(), "MakeButton");
    createButton.addActionListener(actionListener);
  }

  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == createButton) {
        group(true);
      }
    }
  };

  public void updateComponents() {
    // Scores the full selection, whereas acceptsSelection scores the leaf objects.
    Object[] obj = selectionModel.getSelection();
    int eligibleCount = 0;
    for (int i = 0; i < obj.length; i++) {
      int c = isEligible(obj[i],0);
      // One ineligible object zeroes the total and ends the scan, so the item is disabled.
      if (c==-1) {
        eligibleCount = 0;
        break;
      }
      eligibleCount += c;
    }
    // Example: one group holding two shapes scores 2 and enables the item, while a single shape
    // scores 1 and does not.
    if (eligibleCount> 1) {
      createButton.setEnabled(true);
    } else {
      createButton.setEnabled(false);
    }
  }

  public boolean acceptsSelection() {
    Object[] obj = selectionModel.getLeafObjects();
    int eligibleCount = 0;
    for (int i = 0; i < obj.length; i++) {
      int c = isEligible(obj[i],0);
      if (c==-1) {
        eligibleCount = 0;
        break;
      }
      eligibleCount += c;
    }
    if (eligibleCount<=1)
      return false;
    eligibleCount = 0;
    // The second pass replaces each scroll pane in the leaf array with its first child. It then
    // requires a non-text-box, so a selection of only text boxes is rejected.
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualScrollPane) {
        obj[i] = ((VisualScrollPane) obj[i]).getChildAt(0);
      }
      if (!(obj[i] instanceof VisualTextBox)) {
        eligibleCount ++;
      }
    }
    if (eligibleCount > 0)
      return true;
    else
      return false;
  }
  
  public boolean acceptsObject(DocumentNode obj) {
    // A lone member scores 1, so only groups with two or more eligible members are accepted.
    return isEligible(obj,0)>1;
  }

  public void updateObjectMenu(JMenu objectMenu) {
    // The separator is added only when the menu already has items, so the menu never begins with a
    // separator.
    if (objectMenu.getItemCount() > 0)
      objectMenu.addSeparator();
    objectMenu.add(createButton);
  }

  public void updateEditorLocale(Locale l) {
    createButton.updateLocale(l);
  }

  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
  }

  /**
   * Adds to count; every caller passes 0. Example: a group with a shape and a nested group of two
   * text boxes scores 1 + 2 = 3, while an object that is neither a group nor a VisualMember scores
   * 0.
   */
  private int isEligible(Object obj, int count) {
    if (obj instanceof VisualBox || obj instanceof VisualTable || obj instanceof VisualNetcast || obj instanceof VisualAnimationMember || obj instanceof HeavyweightVisualMember || obj instanceof VisualBubble) {
      return -1;
    }
    // Only scroll panes with a visible vertical scroll bar are excluded.
    if ((obj instanceof VisualScrollPane) && ((VisualScrollPane) obj).isVerticalScrollBarVisible())
      return -1;
    if (obj instanceof VisualGroup) {
      VisualGroup g = (VisualGroup)obj;
      if (g.isButton())
        return -1;
      for (int i = 0; i < g.getChildCount(); i++) {
        int c = isEligible(g.getChildAt(i),0);
        if (c == -1) return -1;
        count += c;
      }
    } else if (obj instanceof VisualMember) {
      count ++;
    }
    return count;
  }

}
