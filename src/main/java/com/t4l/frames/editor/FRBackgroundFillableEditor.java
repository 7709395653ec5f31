/*
 * Background-fill editor for the frames window that hides itself in capture mode and edits
 * fillable items other than canvases and text boxes.
 */
package com.t4l.frames.editor;

import com.t4l.awt.BackgroundFillable;
import com.t4l.editor.gui.BasicBackgroundFillableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

public class FRBackgroundFillableEditor extends BasicBackgroundFillableEditor {

    public FRBackgroundFillableEditor(FRWindow frame){
        super(frame);
    }
    public boolean acceptsSelection(){
        if (appFrame.isCaptureMode())
            return false;
        return super.shouldShow();
    }
    
    /**
     * A scroll pane is judged by its first child, so a scroll pane wrapping a text box is rejected
     * even when that child is fillable.
     */
    public boolean acceptsObject(DocumentNode obj){
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane) obj).getChildAt(0);
        if (obj instanceof VisualCanvas)
            return false;
        if (obj instanceof VisualTextBox)
            return false;
        if (obj instanceof BackgroundFillable)
            return true;
        return false;
    }

    @Override
    public boolean isBackgroundFillOptional() {
        return true;
    }

    @Override
    public boolean isMenuItemVisible() {
        return true;
    }

}
