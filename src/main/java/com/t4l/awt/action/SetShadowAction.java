/*
 * Applies one undoable change of drop-shadow settings to document nodes that implement
 * HasDropShadow. The nodes come either from an explicit array or from the leaf nodes of the
 * editor's selection. Each constructor sets type to say which kind of change it is, and fills only
 * the fields that kind uses. doWork records each node's shadow state by ID on its first run, may
 * rewrite the document-wide shadow values, then pushes the new values into every node. undoWork
 * puts the recorded states back and, for the all-properties kind, restores the document values,
 * while concatenateAfter lets consecutive edits with the same key share one recorded state.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.util.Hashtable;

public class SetShadowAction extends Action {
    public final static int TYPE_ACTIVATE= 0;
    public final static int TYPE_DIFFUSION= 1;
    public final static int TYPE_OPACITY= 2;
    public final static int TYPE_POSITION= 3;
    public final static int TYPE_COLOR= 4;
    public final static int TYPE_ALL_PROPERTIES= 5;
    /**
     * Maps each changed node's ID, boxed as a Long, to the DropShadowState captured before the
     * first doWork; undoWork looks every changed node up here, so an entry must exist for each.
     */
    Hashtable originals;
    /**
     * Holds one of the TYPE_ constants; it decides both which fields carry meaningful values and
     * which setters doWork calls.
     */
    int type;
    /**
     * Equal non-null keys let consecutive actions of the same type merge in concatenateAfter; a
     * null key prevents merging.
     */
    Object eventKey;
    float transparency;
    float diffusion;
    java.awt.Color color;
    /**
     * Angle in radians, matching the form doWork gives the document's degree value before
     * comparing it with this field.
     */
    float angle;
    float displacement;
    boolean active;
    /**
     * Read only for TYPE_ALL_PROPERTIES: true writes this action's values as the document-wide
     * shadow values, and false clears those keys.
     */
    boolean global;
    /**
     * The document-wide values found before the change, or null when the document had no shadow
     * angle key, in which case undoWork clears all five keys.
     */
    DropShadowState originalGlobalState;

    // spécifique un position de l'ombre
    public SetShadowAction(DocumentEditor docEditor, float displacement, float angle, Object eventKey) throws LockedException {
        // Only selected leaves that implement HasDropShadow are kept, so other selected items are
        // left untouched.
        this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), displacement, angle, eventKey);
    }

    // spécifique un position de l'ombre
    public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj, float displacement, float angle, Object eventKey) throws LockedException {
        super(docEditor, obj);
        this.type= TYPE_POSITION;
        this.displacement= displacement;
        this.angle= angle;
        this.eventKey= eventKey;
    }

    // spécifique la diffusion ou l'opacité de l'ombre
    public SetShadowAction(DocumentEditor docEditor, float value, int type, Object eventKey) throws LockedException {
        this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), value, type, eventKey);
    }

    // spécifique la diffusion ou l'opacité de l'ombre
    public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj, float value, int type, Object eventKey) throws LockedException {
        super(docEditor, obj);
        this.type= type;
        // Any type other than TYPE_OPACITY stores the value as diffusion.
        if (type == TYPE_OPACITY) {
            transparency= value;
        } else {
            diffusion= value;
        }
        this.eventKey= eventKey;
    }

    // spécifique la couleur de l'ombre
    public SetShadowAction(DocumentEditor docEditor, java.awt.Color c, Object eventKey) throws LockedException {
        this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), c, eventKey);
    }

    // spécifique la couleur de l'ombre
    public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj, java.awt.Color c, Object eventKey) throws LockedException {
        super(docEditor, obj);
        this.type= TYPE_COLOR;
        this.color= c;
        this.eventKey= eventKey;
    }

    // activet l'ombre
    public SetShadowAction(DocumentEditor docEditor, boolean active) throws LockedException {
        // Passes a null event key, so an action built this way never merges with another.
        this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), active, null);
    }
    public SetShadowAction(DocumentEditor docEditor, boolean active, Object eventKey) throws LockedException {
        this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), active, eventKey);
    }
    public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj, boolean active, Object eventKey) throws LockedException {
        super(docEditor, obj);
        this.type= TYPE_ACTIVATE;
        this.active= active;
        this.eventKey= eventKey;
    }

    // spécifique tout
    public SetShadowAction(DocumentEditor docEditor, boolean global, boolean active, float transparency, float diffusion, java.awt.Color color, float angle, float displacement, Object eventKey) throws LockedException {
        this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), global, active, transparency, diffusion, color, angle, displacement, eventKey);
    }
    public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj, boolean global, boolean active, float transparency, float diffusion, java.awt.Color color, float angle, float displacement, Object eventKey) throws LockedException {
        super(docEditor, obj);
        this.type= TYPE_ALL_PROPERTIES;
        this.transparency= transparency;
        this.diffusion= diffusion;
        this.color= color;
        this.global= global;
        this.angle= angle;
        this.displacement= displacement;
        this.active= active;
        this.eventKey= eventKey;
    }

    public boolean isVCPCacheDirty() {
        return global; // si on ne travail que sur la selection, inutile d'invalider tout le cache.  par contre si on utilise les valeurs globales, il faut invalider.  impossible de savoir si on a besoin à l'advance car l'action ne se sait pas si on ne change que la couleur ou autre chose
    }

    /**
     * Called with the earlier action as other, which must be a SetShadowAction or the cast throws.
     * Merging happens only when both keys are non-null and equal and both actions have the same
     * type.
     */
    public boolean concatenateAfter(Action other) {
        SetShadowAction otherAction= (SetShadowAction)other;
        if ((otherAction.eventKey == null) || (eventKey == null)) return false;
        else {
            if (!otherAction.eventKey.equals(eventKey)) {
                return false;
            }
            if (type != otherAction.type) {
                return false;
            }
            // Taking over the earlier action's recorded states means undoing the merged action
            // returns the nodes and the document values to how they were before the first edit of
            // the run.
            this.originals= otherAction.originals;
            this.originalGlobalState= otherAction.originalGlobalState;
            return true;
        }
    }

    /**
     * Narrows the array to its HasDropShadow instances by delegating to DocumentNodeUtils.
     */
    public static DocumentNode[] isolateShadowedObjects(DocumentNode[] array) {
        return DocumentNodeUtils.isolateInstancesOf(array, com.t4l.awt.HasDropShadow.class);
    }

    public void doWork() {
        Object[] obj= getChangedObjects();

        // The states are recorded only once, so a redo, or an action that inherited originals
        // through concatenateAfter, keeps the earliest state.
        if (this.originals == null) {
            originals= new Hashtable();
            for (int i= 0; i < obj.length; i++) {
                com.t4l.tree.DocumentNode d= (DocumentNode) obj[i];
                originals.put(new Long(d.getID()), new DropShadowState((com.t4l.awt.HasDropShadow) obj[i]));
            }
        }

        // common travail
        if ((type == TYPE_ALL_PROPERTIES) && (obj.length > 0) && (obj[0] instanceof com.t4l.tree.DocumentNode)) {
            // The document-wide pass runs only for TYPE_ALL_PROPERTIES with a non-empty node list,
            // and it uses the first node's document for all nodes.
            com.t4l.tree.DocumentNode n= (DocumentNode) obj[0];
            boolean invalidate= false;

            // retrieve the current global state
            Document document= n.getDocument();

            // The presence of a shadow angle key decides whether the document has global values.
            // The other four keys fall back to defaults when they are missing or hold a value of
            // the wrong type.
            if (document.getValue("shadow angle") != null) {
                // These locals hide the fields of the same names, so inside this block they hold
                // the stored global values while the fields keep the requested ones.
                float transparency= 0.5f;
                if (document.getValue("shadow alpha") instanceof Number) transparency= ((Number)document.getValue("shadow alpha")).floatValue();
                float diffusion= 0.5f;
                if (document.getValue("shadow blur") instanceof Number) diffusion= ((Number)document.getValue("shadow blur")).floatValue();
                float angle= 2.3561945f;
                // The stored angle is in degrees and is converted to radians; a stored 90 becomes
                // about 1.5708.
                if (document.getValue("shadow angle") instanceof Number) angle= (float) (((Number)document.getValue("shadow angle")).floatValue()*Math.PI/180);
                float displacement= 12.5f;
                if (document.getValue("shadow offset") instanceof Number) displacement= ((Number)document.getValue("shadow offset")).floatValue();
                java.awt.Color color= java.awt.Color.black;
                if (document.getValue("shadow color") instanceof java.awt.Color) color= (java.awt.Color)document.getValue("shadow color");
                originalGlobalState= new DropShadowState(transparency, diffusion, color, angle, displacement, true);
                // Replacing existing globals invalidates only when one of the five values differs
                // from the requested one. Dropping them always invalidates, since shadows that
                // used them change.
                if (global) {
                    if (transparency != this.transparency) {
                        invalidate= true;
                    }
                    if (diffusion != this.diffusion) {
                        invalidate= true;
                    }
                    if (angle != this.angle) {
                        invalidate= true;
                    }
                    if (displacement != this.displacement) {
                        invalidate= true;
                    }
                    if (!color.equals(this.color)) {
                        invalidate= true;
                    }
                } else {
                    invalidate= true;
                }
            } else {
                // With no existing globals, only installing new ones requires a refresh.
                if (global) {
                    invalidate= true;
                }
            }

            // This first call requests repaints while the old values are still in place; the
            // matching call after the writes repaints again with the new ones.
            if (invalidate) {
                invalidate(document);
            }

            if (global) {
                // These lines read the fields, not the block's locals, and write the angle back in
                // degrees, so 0.7853982 radians is stored as about 45.0.
                document.setValue("shadow angle", new Float(angle*180/Math.PI));
                document.setValue("shadow blur", new Float(diffusion));
                document.setValue("shadow alpha", new Float(transparency));
                document.setValue("shadow offset", new Float(displacement));
                document.setValue("shadow color", color);
            } else {
                document.setValue("shadow angle", null);
                document.setValue("shadow blur", null);
                document.setValue("shadow alpha", null);
                document.setValue("shadow offset", null);
                document.setValue("shadow color", null);
            }

            if (invalidate) {
                invalidate(document);
            }
        }

        // branche speciphique
        for (int i= 0; i < obj.length; i++) {
            // Each kind calls only the setters for the fields it filled; TYPE_ALL_PROPERTIES
            // applies all six, including the active flag.
            switch (type) {
                case TYPE_DIFFUSION:
                    ((HasDropShadow)obj[i]).setShadowDiffusion(diffusion);
                    break;
                case TYPE_OPACITY:
                    ((HasDropShadow)obj[i]).setShadowAlpha(transparency);
                    break;
                case TYPE_POSITION:
                    ((HasDropShadow)obj[i]).setShadowOffset(displacement);
                    ((HasDropShadow)obj[i]).setShadowTheta(angle);
                    break;
                case TYPE_COLOR:
                    ((HasDropShadow)obj[i]).setShadowColor(color);
                    break;
                case TYPE_ALL_PROPERTIES:
                    ((HasDropShadow)obj[i]).setShadowActive(active);
                    ((HasDropShadow)obj[i]).setShadowAlpha(transparency);
                    ((HasDropShadow)obj[i]).setShadowDiffusion(diffusion);
                    ((HasDropShadow)obj[i]).setShadowOffset(displacement);
                    ((HasDropShadow)obj[i]).setShadowTheta(angle);
                    ((HasDropShadow)obj[i]).setShadowColor(color);
                    break;
                case TYPE_ACTIVATE:
                    ((HasDropShadow)obj[i]).setShadowActive(active);
                    // Only switching a shadow on marks a VisualMember dirty; switching it off does
                    // not.
                    if (active && (obj[i] instanceof VisualMember)) {
                        ((VisualMember)obj[i]).setDirty(true); // on peut avoir besoin de se caler nous méme
                    }
                    break;
            }
        }
    }

    /**
     * doWork must have run first so that originals holds a state for every changed node. The
     * document is taken from the first node, and with no nodes the document-wide restore is
     * skipped.
     */
    public void undoWork() {
        Object[] obj= getChangedObjects();

        Document document= null;
        for (int i= 0; i < obj.length; i++) {
            com.t4l.tree.DocumentNode d= (DocumentNode) obj[i];
            if (i == 0) {
                document= d.getDocument();
            }
            DropShadowState prop= (DropShadowState) originals.get(new Long(d.getID()));
            prop.set((com.t4l.awt.HasDropShadow) d);
        }

        // common travail
        if ((document != null) && (type == TYPE_ALL_PROPERTIES)) {
            // Each setValue result is collected, so the whole tree is invalidated only when at
            // least one of the five calls returns true.
            boolean invalidate= false;

            if (originalGlobalState == null) {
                if (document.setValue("shadow angle", null)) invalidate= true;
                if (document.setValue("shadow blur", null)) invalidate= true;
                if (document.setValue("shadow alpha", null)) invalidate= true;
                if (document.setValue("shadow offset", null)) invalidate= true;
                if (document.setValue("shadow color", null)) invalidate= true;
            } else {
                // The angle is converted back to degrees, the same form doWork writes.
                if (document.setValue("shadow angle", new Float(originalGlobalState.getAngle()*180/Math.PI))) invalidate= true;
                if (document.setValue("shadow blur", new Float(originalGlobalState.getDiffusion()))) invalidate= true;
                if (document.setValue("shadow alpha", new Float(originalGlobalState.getTransparency()))) invalidate= true;
                if (document.setValue("shadow offset", new Float(originalGlobalState.getDisplacement()))) invalidate= true;
                if (document.setValue("shadow color", originalGlobalState.getColor())) invalidate= true;
            }

            if (invalidate) {
                invalidate(document);
            }
        }
    }

    /**
     * Starts the recursive refresh at the document's root, so every node in the document is
     * visited.
     */
    private void invalidate(com.t4l.tree.Document document) {
        invalidate(document.getRoot());
    }
    /**
     * Walks the tree depth-first from d. Each HasDropShadow node gets a repaint request through
     * the editor and has its shadow invalidated, then all of its children are visited.
     */
    private void invalidate(com.t4l.tree.DocumentNode d) {
        if (d instanceof HasDropShadow) {
            getDocumentEditor().getRepaintable().repaint(d);
            ((HasDropShadow) d).invalidateShadow();
        }
        for (int i= 0; i < d.getChildCount(); i++) {
            com.t4l.tree.DocumentNode child= d.getChildAt(i);
            invalidate(child);
        }
    }
}
