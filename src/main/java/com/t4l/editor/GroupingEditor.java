package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.action.UngroupAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Editor that groups and ungroups visual members from the object menu and from the contextual
 * menu.
 */
public class GroupingEditor extends Editor {

   /**
    * The Group menu item. Reacts by grouping the selection model's
    * selection.
    */
   LocalizedMenuItem group;
   /**
    * The Ungroup menu item. Reacts by ungrouping the selection model's
    * selection.
    */
   LocalizedMenuItem ungroup;

   /**
    * Event callback for the "Group" and "Ungroup" menu items.
    */
   ActionListener actionListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if (e.getSource() == group) {
               group(false);
            }
            else if (e.getSource() == ungroup) {
               ungroup();
            }
         }
      };
   /**
    * When true, canUngroup also offers groups marked as clip art.
    */
   boolean everythingUngroupable;

   /**
    * Initially null, meaning contextual menu hasn't been instantiated yet.
    */
   JMenuItem groupContextualItem;
   /**
    * Always created together with groupContextualItem, so a null check on that item covers this
    * one too.
    */
   JMenuItem ungroupContextualItem;

   /**
    * The array of objects we are editing on the opened contextual menu.
    */
   DocumentNode[] contextualArray = new DocumentNode[0];

   /**
    * Cached on first use by the inline null checks around loadClass.
    */
   static Class visualCanvasClass;

   static Class visualTableClass;

   /**
    * Groups the unlocked objects in the selection model. Members inside a
    * scroll pane are replaced by the scroll pane itself.
    */
   public void group(boolean asButton) {
      DocumentEditor docEditor = getDocumentEditor();
      DocumentNode[] leaves = docEditor.getSelectionModel().getLeafObjects();
      int count = 0;
      // Each unlocked member inside a scroll pane is replaced in leaves by the pane, so the pane
      // is grouped instead. The lock test is then repeated on the pane. Leaves that are not
      // VisualMembers are never counted, so they also force the filtering pass below.
      for (int i = 0; i < leaves.length; i++) {
         if (leaves[i] instanceof VisualMember) {
            VisualMember m = (VisualMember)leaves[i];
            DocumentNode parent = m.getParent();
            if (!m.isLocked()) {
               if (parent instanceof VisualScrollPane) {
                   leaves[i] = parent;
                   m = (VisualMember)parent;
               }
            }
            if (!m.isLocked()) {
               count++;
            }
         }
      }
      // Runs only when some leaf was dropped. For example, with 3 leaves and 1 locked, count is 2:
      // a warning is shown and the 2 unlocked members are grouped. A result of 0 or 1 stops with
      // an error.
      if (leaves.length != count) {
         DocumentNode[] unlocked = new DocumentNode[count];
         count = 0;
         for (int i = 0; i < leaves.length; i++) {
            if (leaves[i] instanceof VisualMember) {
               VisualMember m = (VisualMember)leaves[i];
               if (!m.isLocked()) {
                  unlocked[count++] = m;
               }
            }
         }
         leaves = unlocked;
         if (leaves.length == 0) {
            MessageDialog.showErrorDialog(
               docEditor.getRootFrame(),
               Strings.Get("GroupingEditor.Error0"));
            return;
         }
         else if (leaves.length == 1) {
            MessageDialog.showErrorDialog(
               docEditor.getRootFrame(),
               Strings.Get("GroupingEditor.Error1"));
            return;
         }
         else {
            MessageDialog.showWarningDialog(
               docEditor.getRootFrame(),
               Strings.Get("GroupingEditor.Error2"),
               "locked.group.objects");
         }
      }
      // The selection is replaced by the filtered array, including any substituted scroll panes,
      // before grouping.
      docEditor.getSelectionModel().setSelection(leaves);
      VisualGroup.group(docEditor, leaves, asButton);
   }

   /**
    * Ungroups the groups among the document editor's selected leaf
    * objects, skipping clip art that isn't a text bubble unless everything
    * is ungroupable.
    */
   public void ungroup() {
      DocumentEditor docEditor = getDocumentEditor();
      DocumentNode[] nodes =
         getNonClipArt(docEditor.getSelectionModel().getLeafObjects());
      try {
         UngroupAction action = new UngroupAction(docEditor, nodes);
         docEditor.getActionManager().perform(action);
      }
      catch (LockedException e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns the groups of obj that are text bubbles or not clip art, or
    * every group if everything is ungroupable.
    *
    * @param obj An array of DocumentNodes.
    * @return The matching groups of obj.
    */
   private DocumentNode[] getNonClipArt(DocumentNode[] obj) {
      // Keeps the input order. A node that is not a VisualGroup is dropped, and an empty input
      // gives an empty array.
      Vector v = new Vector();
      for (int i = 0; i < obj.length; i++) {
         DocumentNode node = obj[i];
         if (node instanceof VisualGroup) {
            VisualGroup vg = (VisualGroup)node;
            if (everythingUngroupable || TextBubbleEditor.isTextBubble(vg) || !vg.isClipArt()) {
               v.add(vg);
            }
         }
      }
      return (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
   }

   /**
    * Creates a grouping editor and its Group / Ungroup menu items.
    */
   public GroupingEditor(ApplicationFrame appFrame,
                         boolean everythingUngroupable) {
      super(appFrame);
      this.everythingUngroupable = everythingUngroupable;
      group =
         makeMenuItem(Strings.Get("GroupingEditor.Group"),
                      Strings.Get("GroupingEditor.GroupShortcut"),
                      Strings.getDefaultStrings(),
                      "GroupingEditor.Group");
      ungroup =
         makeMenuItem(Strings.Get("GroupingEditor.Ungroup"),
                      Strings.Get("GroupingEditor.UngroupShortcut"),
                      Strings.getDefaultStrings(),
                      "GroupingEditor.Ungroup");
      group.addActionListener(actionListener);
      ungroup.addActionListener(actionListener);
   }

   /**
    * Overrides parent to add the menu items to the Editor|Objects menu.
    */
   public void updateObjectMenu(JMenu objectMenu) {
      // A separator is added only when the menu already holds items, so the menu never starts with
      // one.
      if (objectMenu.getItemCount() > 0) {
         objectMenu.addSeparator();
      }
      objectMenu.add(group);
      objectMenu.add(ungroup);
   }

   /**
    * Overrides parent to update the text on the menu items.
    */
   public void updateEditorLocale(Locale l) {
      group.updateLocale(l);
      ungroup.updateLocale(l);
      // The contextual items exist only after the first contextual menu is built. The default
      // strings must be switched to l before Strings.Get is called, or the old text comes back.
      if (groupContextualItem != null) {
         Strings.getDefaultStrings().setLocale(l);
         groupContextualItem.setText(Strings.Get("GroupingEditor.Group"));
         ungroupContextualItem.setText(Strings.Get("GroupingEditor.Ungroup"));
      }
   }

   /**
    * Overrides parent to only accept selections whose objects are all
    * accepted and share a single parent canvas.
    */
   public boolean acceptsSelection() {
      if (!acceptsAllInSelection(true)) {
         return false;
      }
      if (!checkSingleParentCanvas(getSelection())) {
         return false;
      }
      return true;
   }

   /**
    * Returns true iff all objects in the selection have the same
    * VisualCanvas ancestor, or the selection is empty.
    *
    * @param selection the array of DocumentNodes to test.
    * @return true iff the statement above is true.
    */
   protected boolean checkSingleParentCanvas(DocumentNode[] selection) {
      // An empty selection counts as sharing one canvas.
      if (selection.length < 1) {
         return true;
      }
      DocumentNode groupParent = selection[0].getAncestor(
         (visualCanvasClass == null ?
         (
            visualCanvasClass =
            loadClass("com.t4l.visual.VisualCanvas")
            )
         :
         visualCanvasClass
         )
         );
      for (int i = 1; i < selection.length; i++) {
         DocumentNode myParent = selection[i].getAncestor(
            (visualCanvasClass == null ?
            (
               visualCanvasClass =
               loadClass("com.t4l.visual.VisualCanvas")
               )
            :
            visualCanvasClass
            )
            );
         // Ancestors are compared by identity. Nodes with no canvas ancestor all yield the same
         // null and so pass together.
         if (myParent != groupParent) {
            return false;
         }
      }
      return true;
   }

   /**
    * Overrides parent to only accept visual members whose parent is a
    * visual canvas, that aren't inside a table, and that aren't tables,
    * netcast objects, non-GIF animations or web browsers.
    */
   public boolean acceptsObject(DocumentNode obj) {
      if (obj instanceof VisualMember) {
         VisualMember m = (VisualMember)obj;
         // Anything inside a table is rejected before the other tests, even types that are
         // accepted elsewhere.
         if (m.isDescendantOf(
            (visualTableClass == null
            ? (visualTableClass = loadClass("com.t4l.visual.VisualTable"))
            : visualTableClass))) {
            return false;
         }
         if (!(m.getParent() instanceof VisualCanvas)) {
            return false;
         }
         if (m instanceof VisualTable) {
            return false;
         }
         else if (m instanceof VisualNetcast ||
                  m instanceof VisualNetcastChannel ||
                  m instanceof VisualNetcastEpisode) {
            return false;
         }
         else if (m instanceof VisualGIFAnimationMember) {
             return true;
         }
         else if (m instanceof VisualAnimationMember) {
            return false;
         }
         else if (m instanceof VisualWebBrowserMember) {
            return false;
         }
         else {
            return true;
         }
      }
      else {
         return false;
      }
   }

   /**
    * Enables the group and ungroup menu items based on the current
    * selection.
    */
   public void updateComponents() {
      DocumentNode[] obj = selectionModel.getSelection();
      group.setEnabled(canGroup(obj));
      ungroup.setEnabled(canUngroup(obj));
   }

   /**
    * @return a singleton array holding one empty group of components.
    */
   public JComponent[][] getComponents() {
      return new JComponent[][] {
         new JComponent[0]
      };
   }

   /**
    * Adds the group / ungroup items. If the clicked object is part of the
    * selection, the whole selection is used; otherwise only ungrouping the
    * clicked object is offered.
    */
   public void updateContextualMenu(JPopupMenu menu,
                                    DocumentNode clickedObject,
                                    Point2D p) {
      // Starts as the clicked object alone. It is widened to the whole selection below when the
      // clicked object is selected.
      contextualArray = new DocumentNode[] {
         clickedObject};
      if (groupContextualItem == null) {
         groupContextualItem =
            new JMenuItem(Strings.Get("GroupingEditor.Group"));
         ungroupContextualItem =
            new JMenuItem(Strings.Get("GroupingEditor.Ungroup"));
         // Built once and shared by both items. It reads contextualArray at click time and selects
         // it first, because group() and ungroup() act on the selection model.
         ActionListener actionListener =
            new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  Object src = e.getSource();
                  select(contextualArray, true);
                  if (src == groupContextualItem) {
                     group(false);
                  }
                  else {
                     ungroup();
                  }
               }
            };
         groupContextualItem.addActionListener(actionListener);
         ungroupContextualItem.addActionListener(actionListener);
      }
      SelectionModel s = getSelectionModel();
      boolean canUngroup;
      boolean canGroup;
      if (s.contains(contextualArray)) {
         contextualArray = s.getSelection();
         canUngroup = canUngroup(contextualArray);
         canGroup = canGroup(contextualArray);
      }
      else {
         // A clicked object outside the selection must be a VisualComponent, or this cast throws.
         // Only ungrouping it is offered.
         VisualComponent c = (VisualComponent)clickedObject;
         canUngroup = canUngroup(new DocumentNode[] {c});
         canGroup = false;
      }
      boolean shouldShow = canGroup || canUngroup;
      // Clicking the canvas itself never shows the items.
      if (clickedObject instanceof VisualCanvas) {
         shouldShow = false;
      }
      if (shouldShow) {
          shouldShow = shouldShow();
      }
      if (shouldShow) {
         groupContextualItem.setEnabled(canGroup);
         ungroupContextualItem.setEnabled(canUngroup);
         if (menu.getComponentCount() > 0) {
             menu.addSeparator();
         }
         menu.add(groupContextualItem);
         menu.add(ungroupContextualItem);
      }
   }

   /**
    * Returns true iff there are at least two unlocked, accepted
    * VisualMembers in the selection, all in the same canvas.
    *
    * @param selection the array of DocumentNodes to query.
    * @return true iff the statement above is true.
    */
   protected boolean canGroup(DocumentNode[] selection) {
      if (!checkSingleParentCanvas(selection)) {
         return false;
      }
      int eligible = 0;
      for (int i = 0; i < selection.length; i++) {
         if (selection[i] instanceof VisualMember &&
             !((VisualMember)selection[i]).isLocked() &&
             acceptsObject(selection[i])) {
            eligible++;
         }
      }
      // At least two eligible members are needed. Locked or rejected entries do not count toward
      // the two.
      return eligible > 1;
   }

   /**
    * Returns true iff the selection contains an unlocked, accepted group
    * that isn't clip art (or any group, if everything is ungroupable).
    *
    * @param selection the array of DocumentNodes to query.
    * @return true iff the statement above is true.
    */
   protected boolean canUngroup(DocumentNode[] selection) {
      for (int i = 0; i < selection.length; i++) {
         if (selection[i] instanceof VisualGroup) {
            VisualGroup g = (VisualGroup)selection[i];
            if ((everythingUngroupable || !g.isClipArt()) &&
                (!g.isLocked()) &&
                acceptsObject(g)) {
               return true;
            }
         }
      }
      return false;
   }
/**
 * Turns a missing class into an unchecked error, keeping the original exception as its cause.
 */
static Class loadClass(String className) {
try {
return Class.forName(className);
}
catch (ClassNotFoundException cnfe) {
throw(NoClassDefFoundError)
(new NoClassDefFoundError()).initCause(cnfe);
}
}
}
