package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Puts cut, copy and paste at the top of the contextual menu of a frame or of an object in it.
 * The items copy the window's edit menu items; choosing one first makes the clicked object the
 * selection (none for a frame), then clicks the window's item.
 */
public class FRContextualMenuEditor1 extends Editor {

   FRWindow w;
   MimicMenuItem[] items;
   DocumentNode[] contextualArray = new DocumentNode[0];

   ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         select(contextualArray, false);
      }
   };

   public FRContextualMenuEditor1(FRWindow w) {
      super(w);
      this.w = w;
   }

   /** The window's edit menu items this editor copies into the contextual menu. */
   protected JMenuItem[] getOriginalItems() {
      return new JMenuItem[] { w.cutItem, w.copyItem, w.pasteItem };
   }

   public boolean acceptsSelection() {
      return acceptsAllInSelection(true);
   }

   public boolean acceptsObject(DocumentNode obj) {
      return obj instanceof VisualCanvas || obj instanceof VisualMember;
   }

   public JComponent[][] getComponents() {
      return new JComponent[][] { new JComponent[0] };
   }

   public void updateComponents() {
      for (int i = 0; items != null && i < items.length; i++) {
         items[i].update();
      }
   }

   /**
    * The items are made on the first menu, once the window's menu bar exists.
    */
   public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
      if (items == null) {
         JMenuItem[] originals = getOriginalItems();
         items = new MimicMenuItem[originals.length];
         for (int i = 0; i < originals.length; i++) {
            items[i] = new MimicMenuItem(originals[i], false);
            items[i].addActionListener(actionListener);
         }
      }
      if (clickedObject instanceof VisualCanvas)
         contextualArray = new DocumentNode[0];
      else
         contextualArray = new DocumentNode[] { clickedObject };
      updateComponents();
      if (menu.getComponentCount() > 0)
         menu.addSeparator();
      for (int i = 0; i < items.length; i++) {
         menu.add(items[i]);
      }
   }
}
