/*
 * Abstract editor for the "cell background" value of table cells, where a cell is the ancestor of
 * a selected node whose parent is a VisualTable. getColor reads the cell of the leading selection,
 * falling back to the table's active fill and then to white. setColor writes a single
 * SetValueAction covering the cells found for all selected leaves. A listener on the frame's
 * action manager refreshes components after any SetValueAction.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class CellBackgroundEditor extends Editor {

    public CellBackgroundEditor(ApplicationFrame f) {
        super(f);
        appFrame.getActionManager().addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                if (src instanceof SetValueAction)
                    updateComponents();
            }
        });

    }

    /**
     * Example: a cell with no own value in a table whose fill is active returns the table's fill.
     * With the fill inactive, or with no cell selected, it returns white.
     */
    public Color getColor() {
        VisualMember m = getMember();
        if (m == null) return Color.white;
        Color c = (Color)m.getValue("cell background");
        if (c == null) {
            if (m.getParent() instanceof VisualTable) {
                VisualTable t = (VisualTable)m.getParent();
                if (t.isFillActive())  return (Color)t.getFill();
            }
            return Color.white;
        }
        else return c;
    }

    public void setColor(Color c, Object eventKey) {
        try {
            DocumentEditor docEditor = appFrame.getDocumentEditor();
            VisualMember[] m = getMembers();
            // When no selected leaf lies inside a table, no action is built; a LockedException is
            // only printed.
            if (m.length > 0) {
                SetValueAction action = new SetValueAction(docEditor,
                                                           m,
                                                           "cell background",
                                                           c, eventKey);
                docEditor.getActionManager().perform(action);
            }
        }
        catch (LockedException e) {
            e.printStackTrace();
        }

    }


    /**
     * Walks up from the leading selection to the node whose parent is a VisualTable. For a label
     * inside a cell, the walk goes from the label to the cell. A selection with no table ancestor
     * walks past the root and yields null.
     */
    public VisualMember getMember() {

        Object t = getSelectionModel().getLeadingSelection();

        DocumentNode v = (DocumentNode)t;

        while ((v != null) && !(v.getParent() instanceof VisualTable))
            v = v.getParent();

        if (v != null)
            return (VisualMember)v;
        else
            return null;

    }

    /**
     * Runs in two passes over the leaf objects: the first replaces each entry with its enclosing
     * cell (or null) and counts the hits, and the second copies the non-null entries into an
     * exact-size array. Two leaves in the same cell put that cell in the result twice.
     */
    public VisualMember[] getMembers() {

        Object[] t = getSelectionModel().getLeafObjects();
        int ctr = 0;
        for (int i = 0; i < t.length; i++) {
            DocumentNode v = (DocumentNode)t[i];

            while ((v != null) && !(v.getParent() instanceof VisualTable))
                v = v.getParent();

            if (v != null && v.getParent() instanceof VisualTable) {
                t[i] = v;
                ctr++;
            }
            else {
                t[i] = null;
            }

        }

        VisualMember[] m = new VisualMember[ctr];
        ctr = 0;
        for (int i = 0; i < t.length; i++) {
            if (t[i] != null) {
                m[ctr++] = (VisualMember)t[i];
            }
        }

        return m;

    }


    public boolean acceptsSelection() {
        return acceptsLeafNodesInSelection(true);
    }

    /**
     * The table itself is rejected, but any node with a VisualTable anywhere above it is accepted,
     * not only direct children. A null node returns false.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualTable) return false;

        DocumentNode v = obj;
        while (v != null) {
            v = v.getParent();
            if (v instanceof VisualTable)
                return true;
        }
        return false;

    }




}
