/*
 * Editor behind one menu item that combines the current selection through a CombineShapesAction on
 * the selected document editor. updateComponents enables the item only when the selection is
 * non-empty and no selected VisualComponent is locked. Every selected group must contain only
 * shapes, and every other selected node must be a shape. updateObjectMenu adds nothing to the
 * menu.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CombineShapesAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class CombineShapesEditor extends Editor {

    LocalizedMenuItem menuItem;

    public CombineShapesEditor(ApplicationFrame appFrame) {
        super(appFrame);

        menuItem =
          makeMenuItem(Strings.Get("CombineShapesEditor.Convert"), null, false,
                       Strings.getDefaultStrings(), "CombineShapesEditor.Convert");

        // Field initializers run after super and before this body, so actionListener is already
        // assigned here.
        menuItem.addActionListener(actionListener);
    }


    /**
     * Builds the action from the selection model's current selection each time the item fires; a
     * LockedException is silently ignored.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                DocumentManager docManager = appFrame.getDocumentManager();

                CombineShapesAction action =
                  new CombineShapesAction(docManager.getSelectedDocumentEditor(),
                                     selectionModel.getSelection());

                docManager.getSelectedDocumentEditor().getActionManager().perform(action);

            } catch (LockedException ex) {}

        }
    };

    public boolean acceptsSelection() {
        DocumentNode obj   = getLeadingSelection();
        return acceptsObject(obj);
    }

    /**
     * A group is accepted only if all its children are shapes, which an empty group passes
     * trivially. A single shape is accepted, and any other node or null is rejected.
     */
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualGroup) {
            VisualGroup vg = (VisualGroup)obj;
            DocumentNode [] c = vg.getChildArray();
            boolean allshapes = true;
            for (int i = 0; i < c.length; i++) {
                if (!(c[i] instanceof VisualShape)) {
                    allshapes = false;
                    break;
                }
            }

            return allshapes;
        }
        else if (obj instanceof VisualShape) {
            return true;
        }

        return false;
    }

    public JComponent[][] getComponents() {
        return new JComponent[][] { new JComponent[0] };
    }

    /**
     * Examples: a shape plus a group of two shapes enables the item. A shape plus a non-shape
     * disables it through allshapesSelected. An empty selection, a locked component or a group
     * holding a non-shape disables it through enable.
     */
    public void updateComponents() {
        Object[] obj = selectionModel.getSelection();
        boolean enable = true;
        boolean allshapes = false;
        boolean allshapesSelected = true;

        if (obj.length <= 0) {
            enable = false;
        }

        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent &&
                ((VisualComponent)obj[i]).isLocked()) {
                enable = false;
                break;
            }

            if (obj[i] instanceof VisualGroup) {
                VisualGroup vg = (VisualGroup)obj[i];
                DocumentNode [] c = vg.getChildArray();
                allshapes = true;
                for (int j = 0; j < c.length; j++) {
                    if (!(c[j] instanceof VisualShape)) {
                        allshapes = false;
                        break;
                    }
                }

                if (!allshapes) {
                    enable = false;
                    break;
                }
            }
            else if (!(obj[i] instanceof VisualShape)) {
                allshapesSelected = false;
            }
        }

        menuItem.setEnabled(allshapesSelected && enable);
    }


    /**
     * Left empty, so this editor adds nothing to the object menu.
     */
    public void updateObjectMenu(JMenu objectMenu) {

    }

    public void updateEditorLocale(Locale l) {
        menuItem.updateLocale(l);
    }

}
