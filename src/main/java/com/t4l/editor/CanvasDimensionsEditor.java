/*
 * Abstract editor that resizes, and sets ruler units for, the document's VisualCanvas nodes. The
 * width and height setters read the current dimensions, convert them to the requested units at the
 * canvas resolution, optionally scale the other side proportionally, and hand the result to
 * setDimensions. setDimensions clamps the size and performs one ResizeCanvasAction over every
 * canvas in the document, not just the selected ones. The last dimensions, scale flag and anchor
 * are remembered so setAnchor can repeat the last resize with a new anchor. Components refresh
 * when a resize or units action is reported.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public abstract class CanvasDimensionsEditor extends Editor {
    public static final String KEY_UNITS_NAME = "onscreen units name";

    int units = 0;

    /**
     * Stays -1 until a resize or setAnchor stores one; the shorter setWidth and setHeight
     * overloads reuse it.
     */
    int anchor = -1;

    /**
     * Holds the last dimensions passed to setDimensions, the same object the clamping below
     * changes, so setAnchor can resubmit it.
     */
    MeasuredDimension2D newDimensions;

    boolean scale = true;


    public void setDimensions(MeasuredDimension2D m, boolean scale, int anchor, float scaleFactor, Object eventKey) {
        newDimensions = m;
        this.scale = scale;
        this.anchor = anchor;

        // A width or height of zero or below is raised to 1; this changes the caller's object in
        // place.
        if (m.getWidth() <= 0) {
            m.setWidth(1);
        }
        if (m.getHeight() <= 0) {
            m.setHeight(1);
        }
        DocumentEditor editor = getDocumentEditor();
        if (editor == null) {
            // Throws instead of returning quietly when no document is open.
            throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
        }
        try {
            VisualCanvas[] canvases = getVisualCanvases();
            // The action receives the ResizeCanvasAction.SCALE constant and, as scaleFactor, the
            // canvas resolution that callers pass in.
            ResizeCanvasAction action = new ResizeCanvasAction(editor, canvases, m, ResizeCanvasAction.SCALE, anchor, scaleFactor, eventKey);
            if(isPreservingSelection()){
                // When a subclass preserves the selection, the selection after the action is set
                // to the one before it, so the resize leaves the selection unchanged; the base
                // class returns false.
                action.setSelectionAfterAction(action.getSelectionBeforeAction());
            }
            editor.getActionManager().perform(action);
        } catch (LockedException le) {
            le.printStackTrace();
        }
    }

    public boolean isPreservingSelection() {
        return false;
    }

    /**
     * The key of the title of the dialog this editor is shown in.
     */
    protected abstract String getDialogTitleKey();

    public MeasuredDimension2D getDimensions() {
        VisualCanvas canvas = getVisualCanvas();
        if (canvas == null) {
            return null;
        }
        // Returns a clone, so setters can change it before passing it on without touching the
        // canvas's own object; returns null when there is no canvas.
        return (MeasuredDimension2D) canvas.getDimension2D().clone();
    }
    /*****************************************************
     *  Sets the width attribute of the CanvasDimensionsEditor object
     */
    public void setWidth(double d, int units, boolean changeProportionallyH, boolean scale, Object eventKey) {
        setWidth(d, units, changeProportionallyH, scale, anchor, eventKey);
    }

    public void setWidth(double d, int units, boolean changeProportionallyH, boolean scale, int anchor, Object eventKey) {
        MeasuredDimension2D m = getDimensions();
        double res = getVisualCanvas().getResolution();
        // Converts to the requested units first, so d and the current width are compared in the
        // same units.
        m.setUnits(units, res);
        if (changeProportionallyH) {
            // Uses the old width, because the new width is set afterwards. For example, 200 by 100
            // with d = 400 gives factor 2 and a height of 200.
            double factor = d / m.getWidth();
            double height = m.getHeight();
            m.setHeight(height * factor);
        }
        m.setWidth(d);
        setDimensions(m, scale, anchor, (float) res, eventKey);
    }
    /*****************************************************
     *  Sets the height attribute of the CanvasDimensionsEditor
     */
    public void setHeight(double d, int units, boolean changeProportionallyW, boolean scale, Object eventKey) {
        setHeight(d, units, changeProportionallyW, scale, anchor, eventKey);
    }
    public void setHeight(double d, int units, boolean changeProportionallyW, boolean scale, int anchor, Object eventKey) {
        MeasuredDimension2D m = getDimensions();
        double res = getVisualCanvas().getResolution();
        m.setUnits(units, res);
        if (changeProportionallyW) {
            // Uses the old height, because the new height is set afterwards. For example, 200 by
            // 100 with d = 50 gives factor 0.5 and a width of 100.
            double factor = d / m.getHeight();
            double width = m.getWidth();
            m.setWidth(width * factor);
        }
        m.setHeight(d);
        setDimensions(m, scale, anchor, (float) res, eventKey);
    }

    /**
     * @param anchor
     */
    public void setAnchor(int anchor, Object eventKey) {
        this.anchor = anchor;
        // Before any resize, the canvas's current dimensions are used.
        if (newDimensions == null) {
            newDimensions = getDimensions();
        }
        double res = this.getVisualCanvas().getResolution();
        setDimensions(newDimensions, scale, anchor, (float) res, eventKey);

    }



    /**
     * @param f
     */
    public CanvasDimensionsEditor(ApplicationFrame f) {
        super(f);
        getDocumentManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof ResizeCanvasAction) {
                    updateComponents();
                } else if (e.getSource() instanceof SetUnitsAction) {
                    updateComponents();
                }
            }
        });
    }
    /*****************************************************
     * @return    array containing the VisualCanvas objects of the document.
     *****************************************************/
    public VisualCanvas[] getVisualCanvases() {
        // Searches the whole document tree from the root, regardless of the selection.
        DocumentEditor editor = appFrame.getDocumentEditor();
        Document doc = editor.getDocument();
        DocumentNode rootNode = doc.getRoot();
        Vector list = new Vector();
        getCanvases(rootNode, list);
        return (VisualCanvas[]) list.toArray(new VisualCanvas[list.size()]);
    }


    /*****************************************************
     *  Collects the VisualCanvas nodes below the given node
     *
     * @param  node  the node to search from
     * @param  list  receives the canvases found
     *****************************************************/
    private void getCanvases(DocumentNode node, Vector list) {
        // A canvas is added on its first visit and its children are still searched; reaching a
        // canvas already in the list ends that branch, so it is neither added nor searched twice.
        if (node instanceof VisualCanvas && !list.contains(node)) {
            list.add(node);
        } else if (node instanceof VisualCanvas) {
            return;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            getCanvases(node.getChildAt(i), list);
        }
    }


    /**
     * @see Editor#acceptsSelection()
     */
    public boolean acceptsSelection() {
        return super.acceptsAllInSelection(true);
    }
    /**
     * @see Editor#acceptsObject(DocumentNode)
     */
    public boolean acceptsObject(DocumentNode node) {
        return node instanceof VisualCanvas;
    }

    /**
     * @param units
     */
    public void setUnits(int units, double dpi, boolean undoable) {
        DocumentEditor editor = getDocumentEditor();
        if (editor == null) {
            return;
        }
        // The grid editor and the panel's ruler units and resolution are updated directly; these
        // view changes sit outside any undoable action.
        CanvasGridEditor cge = CanvasGridEditor.get(editor);
        if (cge != null) {
            cge.updateComponents();
        }
        VisualCanvasPanel canvasPanel = getVisualCanvasPanel();
        if (canvasPanel != null) {
            canvasPanel.setRulerUnits(units);
            canvasPanel.setResolution(dpi);
        }
        VisualCanvas[] canvases = getVisualCanvases();
        if (canvases == null) {
            return;
        }
        // When undoable, a single SetUnitsAction covers all canvases. Otherwise each canvas is set
        // directly, bypassing the action manager.
        if (undoable) {
            try {
                SetUnitsAction action = new SetUnitsAction(editor, getVisualCanvases(), units);
                if(isPreservingSelection()){
                    action.setSelectionAfterAction(action.getSelectionBeforeAction());
                }
                editor.getActionManager().perform(action);
            } catch (LockedException ex) {
                ex.printStackTrace();
            }
        } else {
            for (int i = 0; i < canvases.length; i++) {
                canvases[i].setUnits(units);
            }
        }
    }

    protected int getMaxSize() {
        // The limits come from roaming preferences, defaulting to 2500 for the maximum and 32 for
        // the minimum, for subclasses to use.
        return PreferenceManager.roaming.getInt("dimension.editor.max", 2500);
    }

    protected int getMinSize() {
        return PreferenceManager.roaming.getInt("dimension.editor.min", 32);
    }

    public int getUnits() {
        VisualCanvas canvas = getVisualCanvas();
        if (canvas == null) {
            // Returns 0 when there is no canvas.
            return 0;
        }
        return canvas.getUnits();
    }
}
