/*
 * Text bubble editor for an FRWindow that refuses every selection in capture mode and otherwise
 * defers to the base editor.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicTextBubbleEditor;
import com.t4l.frames.FRWindow;

public class FramesTextBubbleEditor extends BasicTextBubbleEditor {

    public FramesTextBubbleEditor( FRWindow frame )
    {
        super( frame );
    }

    public boolean acceptsSelection()
    {
        if (appFrame.isCaptureMode()) return false;
        return super.acceptsSelection();
    }
}
