/*
 * Offers one Object-menu item that flattens the current selection into an image by performing a
 * FlattenToImageAction through the document editor's action manager. updateComponents enables the
 * item only when the selection holds VisualMembers worth flattening and nothing locked.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlattenToImageAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class ImageConverterEditor extends Editor {

   LocalizedMenuItem menuItem;

   /**
    * An editor for converting the selected image (or group of objects)
    * into an image.
    *
    */
   public ImageConverterEditor(ApplicationFrame appFrame) {
      super(appFrame);
      menuItem =
         new LocalizedMenuItem(
            Strings.getDefaultStrings(),
            "ImageConverterEditor.Menu");
      // actionListener is declared further down, but its initialiser runs before this constructor
      // body, so it is already non-null here.
      menuItem.addActionListener(actionListener);
   }

   ActionListener actionListener = new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            try {
               DocumentEditor docEditor = getDocumentEditor();
               FlattenToImageAction action = new FlattenToImageAction(
                  docEditor,
                  selectionModel.getSelection());
               // A LockedException from building or performing the action is caught and dropped,
               // so the click then does nothing and shows no message.
               docEditor.getActionManager().perform(action);
            }
            catch (LockedException ex) {
            }
         }
      };

   /**
    * Overrides parent to accept the selection based on its leading object.
    */
   public boolean acceptsSelection() {
      return acceptsLeadingSelection();
   }
   public boolean acceptsObject(DocumentNode obj) {
      if (obj instanceof VisualMember) {
         return true;
      }
      else {
         return false;
      }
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
    * Enables/disables the menu item.
    */
   public void updateComponents() {
      Object[] selection = selectionModel.getSelection();
      int count = 0;
      boolean allImages = true;
      boolean anyLocked = false;
      for (int i = 0; i < selection.length; i++) {
         if (selection[i] instanceof VisualComponent) {
            if (((VisualComponent)selection[i]).isLocked()) {
               anyLocked = true;
            }
         }
         if (selection[i] instanceof VisualMember) {
            count++;
            if (!(selection[i] instanceof VisualImage)) {
               allImages = false;
            }
         }
         else {
            selection[i] = null;
         }
      }
      // Disabled when there are no VisualMembers, when the only one is already a VisualImage, or
      // when any selected VisualComponent is locked; for example two unlocked images give count 2
      // and enable it, and one unlocked non-image member gives count 1 with allImages false and
      // also enables it.
      if ((count == 1 && allImages) || count == 0 || anyLocked) {
         menuItem.setEnabled(false);
      }
      else {
         menuItem.setEnabled(true);
      }
   }


   public void updateObjectMenu(JMenu objectMenu) {
      // Keeps this item apart from any items already in the menu; an empty menu gets no leading
      // separator.
      if (objectMenu.getItemCount() > 0) {
         objectMenu.addSeparator();
      }
      objectMenu.add(menuItem);
   }

   public void updateEditorLocale(Locale l) {
      menuItem.updateLocale(l);
   }
}
