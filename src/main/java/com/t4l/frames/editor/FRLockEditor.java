/*
 * Lock editor for the frame window that shows no canvas-wide contextual items, leaves the context
 * menu untouched while a text box is being edited, and rejects canvas groups and canvases before
 * deferring to the parent's acceptance test.
 */
package com.t4l.frames.editor;

import com.t4l.editor.LockEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;

/**
 * A lockEditor for Frames and derived applications
 */
public class FRLockEditor extends LockEditor
{
   public FRLockEditor( FRWindow frame )
   {
      super( frame );
   }
   public boolean showContextualItemsForCanvas()
   {
      return false;
   }
   /**
    * Returning early during text editing keeps lock items out of the text editing context menu.
    */
   public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
      // If in text editing mode, just return
      if( appFrame.isTextBoxInEditingMode())
         return;
      super.updateContextualMenu(menu, clickedObject, p);
   }
   
   @Override
   public boolean acceptsObject( DocumentNode obj )
   {
      if( obj instanceof VisualCanvasGroup )
         return false; // Groups are never locked here.
      if( obj instanceof VisualCanvas )
         return false;
      return super.acceptsObject( obj );
   }
}
