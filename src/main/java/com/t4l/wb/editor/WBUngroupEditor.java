/*
 * Adds an Ungroup item to the object menu and to the right-click menu; both items share one
 * listener that ungroups the selected unlocked clip art through an UngroupAction run by the
 * document's action manager. getClipArt filters nodes by type, lock state and acceptance, and it
 * is asked again each time the menus are built or the components are updated, so the items follow
 * the current selection.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.GroupingEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.action.UngroupAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Ungroups clip art, which the plain grouping editor keeps whole. Its item shows only when the
 * selection holds an unlocked clip art group; other groups are left to the grouping editor.
 */
public class WBUngroupEditor extends GroupingEditor {

  LocalizedMenuItem ungroupItem;
  LocalizedMenuItem ungroupContextItem;

  /**
   * One listener serves both menu items, so each runs the same ungroup over the whole current
   * selection.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      ungroupClipArt();
    }
  };

  public WBUngroupEditor(ApplicationFrame appFrame) {
    super(appFrame, true);
    // Two items are made with the same label and key because one Swing component can sit in only
    // one menu at a time.
    ungroupItem = makeMenuItem(Strings.Get("GroupingEditor.Ungroup"), null, Strings.getDefaultStrings(), "GroupingEditor.Ungroup");
    ungroupContextItem = makeMenuItem(Strings.Get("GroupingEditor.Ungroup"), null, Strings.getDefaultStrings(), "GroupingEditor.Ungroup");
    ungroupItem.addActionListener(actionListener);
    ungroupContextItem.addActionListener(actionListener);
  }

  /**
   * The unlocked clip art groups among the nodes, in their order.
   */
  protected DocumentNode[] getClipArt(DocumentNode[] nodes) {
    // Input order is kept, and acceptsObject is asked too, so a group this editor does not accept
    // is left out even when it is unlocked clip art.
    Vector v = new Vector();
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] instanceof VisualGroup) {
        VisualGroup g = (VisualGroup)nodes[i];
        if (g.isClipArt() && !g.isLocked() && acceptsObject(g))
          v.add(g);
      }
    }
    return (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
  }

  public void ungroupClipArt() {
    DocumentEditor docEditor = getDocumentEditor();
    DocumentNode[] nodes = getClipArt(docEditor.getSelectionModel().getSelection());
    // An empty filtered list, for example a selection of only plain groups, makes this do nothing.
    if (nodes.length == 0)
      return;
    try {
      // A LockedException from building the action is only printed, and no ungroup takes place.
      docEditor.getActionManager().perform(new UngroupAction(docEditor, nodes));
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }

  public void updateComponents() {
    // Only the menu-bar item is enabled or disabled here; the contextual item is added only when
    // it applies.
    ungroupItem.setEnabled(getClipArt(selectionModel.getSelection()).length > 0);
  }

  public void updateObjectMenu(JMenu objectMenu) {
    if (getClipArt(selectionModel.getSelection()).length == 0)
      return;
    // A separator goes in only when items precede it, so an otherwise empty menu does not start
    // with one.
    if (objectMenu.getItemCount() > 0)
      objectMenu.addSeparator();
    objectMenu.add(ungroupItem);
  }

  /**
   * Offered when the clicked object is selected clip art.
   */
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
    // The clicked object must be in the selection and must itself be unlocked clip art; wrapping
    // it in a one-element array reuses the same filter.
    if (!selectionModel.contains(clickedObject) || getClipArt(new DocumentNode[] {clickedObject}).length == 0)
      return;
    if (menu.getComponentCount() > 0)
      menu.addSeparator();
    menu.add(ungroupContextItem);
  }

  public void updateEditorLocale(Locale l) {
    ungroupItem.updateLocale(l);
    ungroupContextItem.updateLocale(l);
  }
}
