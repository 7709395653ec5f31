/*
 * Abstract editor for the grid settings of the canvas held by the selected document editor. Each
 * setter first requires a document editor and usually compares the request with the canvas's
 * current value. It then wraps the change in a ChangeGridAction run through that document editor's
 * action manager. The constructor stores the instance under CANVAS_GRID_EDITOR_KEY, and it
 * refreshes components through updateComponents whenever a ChangeGridAction is broadcast,
 * including changes started elsewhere.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeGridAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** <BR><BR><CENTER TABLEVALIGN='MIDDLE'><TABLE CELLSPACING=0 CELLPADDING=14
 *  WIDTH=100% BGCOLOR='#85A495'><TR><TD><FONT STYLE='color:white; 
 *  font-weight:bold; font-size:11px;'>Canvas Grid Editor<P>
 *	<FONT STYLE="color:white;font-weight:normal;">This is the interface 
 *  toolkit for editors of the grid attributes of a canvas object.
 */
public abstract class CanvasGridEditor extends Editor {

    /**
     * The constructor stores this editor under this key, and get reads it back with the same
     * string.
     */
    public static final String CANVAS_GRID_EDITOR_KEY = "canvas grid editor key";

    /**
     * Looks up the object stored under CANVAS_GRID_EDITOR_KEY with a null default and casts it to
     * this type.
     */
    public static CanvasGridEditor get(DocumentEditor docEditor) {
        return (CanvasGridEditor)docEditor.get(CANVAS_GRID_EDITOR_KEY, null);
    }

    /** Returns true if the grid is visible in the canvas
     *  that is selected at the time of the call.
     */

    public boolean isGridVisible() {
        // Returns false instead of throwing when there is no document editor or no canvas entry.
        VisualCanvas c = getCanvas();
        if (c == null)
            return false;
        return c.isGridVisible();
    }

    /** Sets the grid size of the current document's canvas to newSize.
     */

    public void setGridSize(MeasuredDimension2D newSize, Object eventKey) {

		// A missing document editor is reported as a NullPointerException with a message; the
		// query methods return defaults in that case instead.
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException(
					"There doesn't appear to be a document"
							+ " editor open/selected.");

		VisualCanvas canvas = getCanvas();
		// getCanvas returns null when the document editor has no "VisualCanvas" entry, so a canvas
		// must be present before this call.
		MeasuredDimension2D d = canvas.getGridSize();
		// An equal size returns early, so no action is performed or broadcast for a change that
		// does nothing.
		if (d.equals(newSize))
			return;

		// If perform throws LockedException, the catch ignores it and the grid stays as it was,
		// with no message.
		try {

			ChangeGridAction action = new ChangeGridAction(docEditor, canvas,
					newSize, eventKey);

			docEditor.getActionManager().perform(action);

		} catch (LockedException e) {
		}
    }

    public void setAutoAlign(boolean b) {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null)
            throw new NullPointerException("There doesn't appear to be a document"+
                                           " editor open/selected.");

        VisualCanvas canvas = getCanvas();

        try {

            // Unlike the other setters, this one builds the action from a literal int and the flag
            // with no check against the current state. Every call therefore performs an action.
            ChangeGridAction action =
              new ChangeGridAction(docEditor, canvas,
                                   4,
                                   b);


            docEditor.getActionManager().perform(action);
        }
        catch (LockedException e) {
        }
    }

    /** Sets the grid color of the current document's canvas to newColor.
     */

    public void setGridColor(Color newColor, Object eventKey) {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null)
            throw new NullPointerException("There doesn't appear to be a document"+
                                           " editor open/selected.");

        VisualCanvas canvas = getCanvas();

        // Color.equals is false for a null argument, so a null newColor does not take the early
        // return and goes on to the action.
        Color c = canvas.getGridColor();

        if (c.equals(newColor))
            return;

        try {

            ChangeGridAction action =
              new ChangeGridAction(docEditor, getCanvas(), newColor, eventKey);

            docEditor.getActionManager().perform(action);
        }
        catch (LockedException e) {
        }
    }

    /** Sets the grid visibility of the current document's canvas to
     *  newState.
     */

    public void setGridVisible(boolean newState) {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null)
            throw new NullPointerException("There doesn't appear to be a document"+
                                           " editor open/selected.");

        VisualCanvas canvas = getCanvas();

        boolean b = canvas.isGridVisible();


        // The action is skipped when visibility already matches; otherwise the literal int and
        // newState are passed to the action.
        if (b == newState)
            return;

        try {

            ChangeGridAction action =
              new ChangeGridAction(docEditor, getCanvas(),
                                   0,
                                   newState);

            docEditor.getActionManager().perform(action);
        }
        catch (LockedException e) {
        }
    }

    /** Sets whether the grid of the current document's canvas is
     *  permanent to newState.
     */

    public void setGridPermanent(boolean newState) {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null)
            throw new NullPointerException("There doesn't appear to be a document"+
                                           " editor open/selected.");

        VisualCanvas canvas = getCanvas();

        boolean b = canvas.isGridPermanent();

        // Returns early only when the permanent flag already matches and the grid is visible. With
        // the grid hidden, the action runs even for an unchanged flag.
        if (b == newState && canvas.isGridVisible())
            return;

        try {

            ChangeGridAction action =
              new ChangeGridAction(docEditor, getCanvas(),
                                   3,
                                   newState);

            docEditor.getActionManager().perform(action);
        }
        catch (LockedException e) {
        }
    }

    public CanvasGridEditor(ApplicationFrame appFrame) {
        super(appFrame);

        // Refreshes components after every ChangeGridAction, whichever setter or other code
        // started it.
        getDocumentManager().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() instanceof ChangeGridAction)
                        updateComponents();
                }
            });

        // Registers this editor so that static get can find it by CANVAS_GRID_EDITOR_KEY.
        getDocumentManager().set(CANVAS_GRID_EDITOR_KEY, this);
    }

    public VisualCanvas getCanvas() {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor == null)
            return null;
        // The canvas is found under the literal key "VisualCanvas"; the cast fails if some other
        // type is stored there.
        return (VisualCanvas)docEditor.get("VisualCanvas", null);
    }

    public boolean acceptsSelection() {
        DocumentNode obj = getLeadingSelection();
        return acceptsObject(obj);
    }

    /**
     * Only a VisualCanvas is accepted; null fails the instanceof test and is rejected.
     */
    public  boolean acceptsObject(DocumentNode obj) {
        return (obj instanceof VisualCanvas);
    }

    /**
     * Uses the leading selection if it is a canvas; otherwise it takes the first canvas in
     * selection order, and returns false when none is selected.
     */
    public boolean isAutoalignOn() {
        Object l = selectionModel.getLeadingSelection();
        if (l instanceof VisualCanvas)
            return isAutoalignOn((VisualCanvas)l);

        Object[] obj = selectionModel.getSelection();

        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualCanvas)
                return isAutoalignOn((VisualCanvas)obj[i]);
        }

        return false;
    }



    public boolean isAutoalignOn(VisualCanvas c) {
        // Reads the grid-snap flag from the canvas's guides; c must not be null.
        return c.getGuides().isGridSnapOn();
    }

    /**
     * Returns 0 when no canvas is available.
     */
    public int getUnits() {
        VisualCanvas c = getCanvas();
        if (c == null)
            return 0;
        return c.getUnits();
    }
}
