/*
 * Font editor tuned for the frame window: it supplies a font-size slider whose labelOrientation
 * returns 4, reports 18 as the big-button size, and hides itself in capture mode.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.LabeledSlider;

/**
 * A specialized version of the BasicFontEditor.
 *
 */
public class FRFontEditor extends com.t4l.editor.gui.BasicFontEditor
{
   FRWindow frame;

   public FRFontEditor( final FRWindow frame )
   {
      super( frame, true, true );
      this.frame = frame;
   }

   protected LabeledSlider getLabeledSlider()
   {
      return new LabeledSlider( getMinFontsize(), getMaxFontsize(), false ) {
         protected int labelOrientation() {
            return 4;
         }
      };
   }

   /**
    * Capture mode is checked first, so the parent's visibility rules apply only outside it.
    */
   public boolean shouldShow()
   {
      if( frame.isCaptureMode())
         return false;
      return super.shouldShow();
   }
   protected int getBigButtonSize()
   {
      return 18;
   }


}
