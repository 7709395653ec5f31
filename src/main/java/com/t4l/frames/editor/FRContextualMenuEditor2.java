package com.t4l.frames.editor;

import com.t4l.frames.FRWindow;

import javax.swing.JMenuItem;

/**
 * Puts delete, duplicate and select all in the contextual menu, after the arranging items.
 */
public class FRContextualMenuEditor2 extends FRContextualMenuEditor1 {

   public FRContextualMenuEditor2(FRWindow w) {
      super(w);
   }

   protected JMenuItem[] getOriginalItems() {
      return new JMenuItem[] { w.deleteItem, w.duplicateItem, w.selectAllItem };
   }
}
