/*
 * Extends grouping to canvases. checkSelectionState sorts the selection into all canvases, no
 * canvases or a mix. All-canvas selections are grouped and ungrouped through the window's
 * createNewGroup and ungroup. Selections with no canvases go to the base grouping editor. A mix is
 * refused throughout: the editor hides, canGroup and canUngroup return false, and group and
 * ungroup do nothing.
 */
package com.t4l.frames.editor;

import com.t4l.editor.GroupingEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

public class FramesGroupingEditor extends GroupingEditor {

    FRWindow frame;

    /**
     * Three shared instances work like an enum; the private constructor keeps them the only
     * values, so comparing with == is valid.
     */
    protected static class SelectionState
    {
        private SelectionState() {}

        public static SelectionState ALL_CANVASES = new SelectionState();
        public static SelectionState NO_CANVASES = new SelectionState();
        public static SelectionState SOME_CANVASES = new SelectionState();
    }

    public FramesGroupingEditor( FRWindow frame )
    {
        super( frame, false );
        this.frame = frame;
    }

    public boolean shouldShow()
    {
        if (frame.isCaptureMode()) return false;
        // The editor shows only when no drawing mode is active and at least one node is selected.
        if (frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE &&
            frame.getSelectionModel().getSelectionSize() > 0) {
            SelectionState state = checkSelectionState( getSelection() );
            if (state == SelectionState.NO_CANVASES)
                return super.shouldShow();
            else if (state == SelectionState.ALL_CANVASES)
                return shouldShowForCanvases();
        }
        return false;
    }

    protected boolean shouldShowForCanvases()
    {
        final DocumentNode[] selection = getSelection();
        // With one selected item the editor shows only for a canvas group; two or more canvases
        // always show it, and an empty selection hides it.
        if (selection.length == 1)
            return selection[0] instanceof VisualCanvasGroup;
        else if (selection.length > 1) return true;
        return false;
    }

    protected static SelectionState checkSelectionState( final DocumentNode[] selection )
    {
        int count = 0;
        for (int i = 0; i < selection.length; i ++) {
            if (selection[i] instanceof VisualCanvasGroup || selection[i] instanceof VisualCanvas)
                count ++;
        }
        // An empty selection has a count of 0 and so counts as NO_CANVASES; for example three
        // items with two canvases give SOME_CANVASES.
        if (count == 0) return SelectionState.NO_CANVASES;
        if (count == selection.length) return SelectionState.ALL_CANVASES;
        return SelectionState.SOME_CANVASES;
    }

    public boolean acceptsObject( DocumentNode obj )
    {
        // Canvases and canvas groups are accepted on top of whatever the base editor accepts.
        return super.acceptsObject( obj ) ||
                obj instanceof VisualCanvas || obj instanceof VisualCanvasGroup;
    }

    public final void group()
    {
        // Final, so a plain group request always delegates with asButton false.
        group( false );
    }

    public void group( boolean asButton )
    {
        SelectionState state = checkSelectionState( getSelection() );
        if (state == SelectionState.ALL_CANVASES)
            frame.createNewGroup( true );
        else if (state == SelectionState.NO_CANVASES)
            super.group( asButton );
    }

    public void ungroup()
    {
        SelectionState state = checkSelectionState( getSelection() );
        if (state == SelectionState.ALL_CANVASES)
            frame.ungroup();
        else if (state == SelectionState.NO_CANVASES)
            super.ungroup();
    }

    public boolean canGroup( DocumentNode[] selection )
    {
        // The state comes from the editor's current selection; the argument is only handed to the
        // canvas or base check that state selects.
        SelectionState state = checkSelectionState( getSelection() );
        if (state == SelectionState.ALL_CANVASES)
            return canCanvasGroup( selection );
        else if (state == SelectionState.NO_CANVASES)
            return super.canGroup( selection );
        return false;
    }

    public boolean canUngroup( DocumentNode[] selection )
    {
        SelectionState state = checkSelectionState( getSelection() );
        if (state == SelectionState.ALL_CANVASES)
            return canCanvasUngroup( selection );
        else if (state == SelectionState.NO_CANVASES)
            return super.canUngroup( selection );
        return false;
    }

    protected boolean canCanvasGroup( DocumentNode[] selection )
    {
        // More than one object must remain after filterRootObjects for canvases to be groupable.
        selection = DocumentNodeUtils.filterRootObjects( selection );
        return selection.length > 1;
    }

    protected static boolean canCanvasUngroup( DocumentNode[] selection )
    {
        // Ungrouping canvases needs exactly one selected canvas group that has at least one child.
        return selection.length == 1 &&
                selection[0] instanceof VisualCanvasGroup &&
                    ((VisualCanvasGroup) selection[0]).getChildCount() > 0;
    }
}
