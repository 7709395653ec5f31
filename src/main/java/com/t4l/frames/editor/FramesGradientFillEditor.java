/*
 * Gradient fill editor that narrows what it handles and when it appears. It refuses text and text
 * bubbles, transition canvases and clip-art groups. It hides in capture mode and in the freehand,
 * polygon and shape drawing modes. It turns off opacity control whenever the selection includes a
 * canvas or canvas group.
 */
package com.t4l.frames.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

public class FramesGradientFillEditor extends BasicGradientFillableEditor {

    public FramesGradientFillEditor( ApplicationFrame appFrame )
    {
        super( appFrame, true, true );
    }

    public boolean acceptsObject( DocumentNode o )
    {
        if( TextBubbleEditor.isTextOrTextBubble( o ) )
            return false;
        if (o instanceof TransitionCanvas)
            return false;
        if (o instanceof VisualGroup && ((VisualGroup) o).isClipArt())
            return false;
        return super.acceptsObject( o );
    }

    public boolean shouldShow()
    {
        if( appFrame.isCaptureMode() ) return false;
        // The editor is hidden while a drawing mode is active, and also when the canvas panel is
        // null, because the whole condition then fails.
        if( appFrame.getVisualCanvasPanel() != null &&
            appFrame.getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE &&
            appFrame.getVisualCanvasPanel().getMode() != VisualCanvasPanel.POLYGON_MODE &&
            appFrame.getVisualCanvasPanel().getMode() != VisualCanvasPanel.SHAPE_MODE )
        {
            // Only when acceptsAllObjects succeeds on the selection expanded by expandNonClipArt
            // does the base visibility check decide.
            if( acceptsAllObjects( VisualGroup.expandNonClipArt( getSelection(), true ), true ) )
                return super.shouldShow();
        }
        return false;
    }

    protected boolean allowOpacityControl()
    {
        DocumentNode[] n = getSelection();
        // One canvas or canvas group anywhere in the selection turns opacity control off;
        // otherwise the base class decides.
        for( int i = 0; i < n.length; i ++ )
        {
            if( n[i] instanceof VisualCanvas || n[i] instanceof VisualCanvasGroup )
                return false;
        }
        return super.allowOpacityControl();
    }
}
