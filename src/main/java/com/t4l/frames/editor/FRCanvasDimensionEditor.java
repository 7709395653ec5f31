/*
 * Canvas dimension editor for the frames window that always reports it should not be shown.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicCanvasDimensionEditor;
import com.t4l.frames.FRWindow;

/**
 * Canvas dimension editor that is never shown.
 */
 
public class FRCanvasDimensionEditor extends BasicCanvasDimensionEditor
{
    public FRCanvasDimensionEditor(FRWindow appFrame) {
       super(appFrame);
    }

    public boolean shouldShow(){
        return false;
    }

}
