/*
 * Lock editor that hides canvas contextual items, requires every selected object to be accepted,
 * and narrows acceptance for canvases and tables.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.LockEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

public class WBLockEditor extends LockEditor {
    public WBLockEditor(ApplicationFrame appFrame) {
        super(appFrame);
    }

    public boolean showContextualItemsForCanvas() {
        return false;
    }

    public boolean acceptsSelection() {
        return acceptsAllInSelection(true);
    }
    
    /**
     * Canvases and canvas groups are always refused. Tables are accepted before the member check,
     * so only non-table members inside a table are refused.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualCanvasGroup)
            return false;
        if (obj instanceof VisualCanvas)
            return false;
        if (obj instanceof VisualTable)
            return true;
        if (obj instanceof VisualMember && obj.isDescendantOf(VisualTable.class))
            return false;
        return super.acceptsObject(obj);
    }


}
