/*
 * Flip editor for the frame window that stores the window reference and adds no behaviour of its
 * own.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.frames.FRWindow;

public class FRFlipEditor extends BasicFlipEditor
{
   private FRWindow frame;
   public FRFlipEditor( FRWindow frame )
   {
      super( frame );
      this.frame = frame;
   }
}
