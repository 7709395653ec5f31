package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Undoable change of the background fill color, or of whether it is shown, on the
 * BackgroundFillable nodes among the given ones. Other nodes are left alone.
 */
public class SetBackgroundFillAction extends Action {
    Color color;
    boolean active;
    boolean changingActive;
    Object eventKey;
    /**
     * Per-node color and active state from before the first run, keyed by node ID. Merged actions
     * share one table.
     */
    Hashtable originals;

    public SetBackgroundFillAction(DocumentEditor docEditor, DocumentNode[] nodes, Color color, Object eventKey) throws LockedException {
        super(docEditor, nodes);
        this.color = color;
        this.eventKey = eventKey;
    }

    public SetBackgroundFillAction(DocumentEditor docEditor, DocumentNode[] nodes, boolean active) throws LockedException {
        super(docEditor, nodes);
        this.active = active;
        this.changingActive = true;
    }

    /** Color changes with the same (non-null) event key merge into one undo step. */
    public boolean concatenateAfter(Action other) {
        SetBackgroundFillAction a = (SetBackgroundFillAction) other;
        if (eventKey == null || a.eventKey == null || !eventKey.equals(a.eventKey)) return false;
        if (changingActive || a.changingActive) return false;
        this.originals = a.originals;
        return true;
    }

    public void doWork() {
        DocumentNode[] obj = getChangedObjects();
        if (originals == null) {
            originals = new Hashtable();
            for (int i = 0; i < obj.length; i++) {
                if (!(obj[i] instanceof BackgroundFillable)) continue;
                BackgroundFillable b = (BackgroundFillable) obj[i];
                Color c = b.getBackgroundFill();
                originals.put(new Long(obj[i].getID()), new Object[] { c, Boolean.valueOf(b.isBackgroundFillActive()) });
            }
        }
        for (int i = 0; i < obj.length; i++) {
            if (!(obj[i] instanceof BackgroundFillable)) continue;
            BackgroundFillable b = (BackgroundFillable) obj[i];
            if (changingActive) b.setBackgroundFillActive(active);
            else b.setBackgroundFill(color);
        }
    }

    public void undoWork() {
        DocumentNode[] obj = getChangedObjects();
        for (int i = 0; i < obj.length; i++) {
            Object[] original = (Object[]) originals.get(new Long(obj[i].getID()));
            if (original == null) continue;
            BackgroundFillable b = (BackgroundFillable) obj[i];
            b.setBackgroundFill((Color) original[0]);
            b.setBackgroundFillActive(((Boolean) original[1]).booleanValue());
        }
    }
}
