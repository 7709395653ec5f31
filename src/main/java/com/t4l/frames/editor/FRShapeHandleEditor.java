/*
 * Editor with no panel controls that adds two check items to the context menu when a VisualShape
 * is clicked. These items are MimicCheckBoxMenuItem copies of the window's nodeHandlesItem and
 * fillHandlesItem. They are created on the first such click and refreshed with update() on later
 * clicks. Both objects and selections are judged by whether they are VisualShape instances.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A simple editor in the Frame to show node handles and fill handles when
 * selected object is of VisualShape.
 */
public class FRShapeHandleEditor extends Editor
{
   FRWindow w;
   MimicCheckBoxMenuItem nodeHandlesItem;
   MimicCheckBoxMenuItem fillHandlesItem;

   public FRShapeHandleEditor( FRWindow w )
   {
      super( w );
      this.w = w;
   }
   public boolean acceptsSelection()
   {
      return acceptsAllInSelection( true );
   }
   public boolean acceptsObject( DocumentNode obj )
   {
      return obj instanceof VisualShape;
   }
   public JComponent[][] getComponents()
   {
      // A single empty row gives the editor no panel controls; its only output is the context
      // menu.
      return new JComponent[][]{ new JComponent[0] }; // Only use contextual menu.
   }
   public void updateComponents()
   {};

   public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
      if( clickedObject instanceof VisualShape )
      {
         // Create the mimic items on the first click; on later clicks update() refreshes the
         // existing ones instead.
         if( nodeHandlesItem == null )
         {
            nodeHandlesItem = new MimicCheckBoxMenuItem( w.nodeHandlesItem );
            fillHandlesItem = new MimicCheckBoxMenuItem( w.fillHandlesItem );
         }
         else
         {
            nodeHandlesItem.update();
            fillHandlesItem.update();
         }
         // A separator is added only when other entries precede these items.
         if( menu.getComponentCount() > 0 )
         {
            menu.addSeparator();
         }
         menu.add( nodeHandlesItem );
         menu.add( fillHandlesItem );
      }
   }
}
