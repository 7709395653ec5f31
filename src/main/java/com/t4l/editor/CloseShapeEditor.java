/*
 * Abstract editor for whether the single path of a selected shape is closed. setClosed delegates
 * to the static setShapesClosed, which performs a CloseShapeAction on the selected document editor
 * and ignores LockedException. The action receives only the flag and the document editor. The
 * constructor registers the instance under CLOSE_EDITOR_KEY and refreshes components after each
 * CloseShapeAction.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CloseShapeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class CloseShapeEditor extends Editor {

    public static final String CLOSE_EDITOR_KEY =
                                      "close editor key";

    public static void setShapesClosed(boolean b, DocumentEditor docEditor) {
        try {

            CloseShapeAction action =
              new CloseShapeAction(docEditor, b);

            docEditor.getActionManager().perform(action);

        }
        catch (LockedException e) {
        }
    }

    public boolean isClosed() {
        return isClosed(getShape());
    }

    /**
     * Only path 0 is checked; acceptsObject admits only shapes with one path, so that is the only
     * path. A null shape throws.
     */
    public boolean isClosed(VisualShape shape) {
        return shape.isPathClosed(0);
    }

    public void setClosed(boolean b) {
        setShapesClosed(b, getDocumentManager().getSelectedDocumentEditor());
    }

    /**
     * Refreshes components only for CloseShapeAction events, not for every action the document
     * manager broadcasts.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof CloseShapeAction)
            updateComponents();
        }
    };

    public CloseShapeEditor(ApplicationFrame appFrame) {
        super(appFrame);
        getDocumentManager().set(CLOSE_EDITOR_KEY, this);
        getDocumentManager().addActionListener(actionListener);
    }



    public boolean acceptsSelection() {
        DocumentNode obj   = getLeadingSelection();
        return acceptsObject(obj);
    }

    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualShape)
            return (((VisualShape)obj).getPathCount() == 1);

        return false;
    }


    /**
     * Prefers the leading selection, then the first VisualShape in selection order, and returns
     * null if neither is a shape.
     */
    public VisualShape getShape() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualShape)
            return (VisualShape)obj;

        Object[] t = selectionModel.getSelection();
        for (int i = 0; i < t.length; i++) {
            if (t[i] instanceof VisualShape)
                return (VisualShape)t[i];
        }

        return null;
    }


}
