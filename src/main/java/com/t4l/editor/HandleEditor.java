/*
 * Drives a menu of radio items that switch the document editor's shared VisualTransformControls
 * between off, scaling, rotating, shearing, perspective and warping. The constructor fills the
 * menu, asks subclasses through isPerspectiveSupported and isWarpSupported whether the last two
 * modes appear, registers this editor in the document manager, and passes AddAction events from
 * the document manager to resetForNewObject. A click changes the controls through getTransforms,
 * repaints the selection through the given Repaintable when needed, then calls updateComponents,
 * which reads the controls back to decide which item shows as selected.
 */
package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * An editor that allows transforming objects.
 */
public abstract class HandleEditor extends Editor {

    // -----------------------------------
    // --------- STATIC FIELDS -----------
    // -----------------------------------

    /**
     * The key under which this editor is stored in the document manager.
     */
    public static final String HANDLE_EDITOR_KEY = "handle editor ptr";

    // -----------------------------------
    // --------- OBJECT FIELDS -----------
    // -----------------------------------

    /**
     * Repainted when a change of transform mode requires it.
     */
    Repaintable repaintable;

    /**
     * Titled from the "HandleEditor" key of the default strings; updateEditorLocale passes the
     * locale to this menu but relabels the items separately.
     */
    LocalizedMenu menu =
        new LocalizedMenu(Strings.getDefaultStrings(),
                          "HandleEditor");

    /**
     * Hides the transform controls instead of choosing a mode, and its handler always asks for a
     * repaint.
     */
    JRadioButtonMenuItem offItem =
        new JRadioButtonMenuItem(Strings.Get("HandleEditor.Off"));

    JRadioButtonMenuItem scaleItem =
        new JRadioButtonMenuItem(Strings.Get("HandleEditor.Scale"));

    JRadioButtonMenuItem rotateItem =
        new JRadioButtonMenuItem(Strings.Get("HandleEditor.Rotate"));

    JRadioButtonMenuItem skewItem =
        new JRadioButtonMenuItem(Strings.Get("HandleEditor.Skew"));

    /**
     * Given the listener in every case, but placed in the menu only when isPerspectiveSupported
     * returns true; warpItem below is handled the same way with isWarpSupported.
     */
    JRadioButtonMenuItem perspectiveItem =
        new JRadioButtonMenuItem(Strings.Get("HandleEditor.Perspective"));

    JRadioButtonMenuItem warpItem =
        new JRadioButtonMenuItem(Strings.Get("HandleEditor.Warp"));

    /**
     * Listens for the menu items.
     */
    ActionListener menuActionListener =
        new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Stays false unless a branch sets it; for the mode items it takes the result
                    // of setMode, so those clicks repaint only when setMode returns true.
                    boolean repaint = false;
                    Object src = e.getSource();
                    if (src == offItem) {
                        // Only hides the controls; their mode is left as it was.
                        getTransforms().setVisible(false);
                        repaint = true;
                    }
                    else if (src == scaleItem) {
                        // Controls are made visible before the mode is set, so choosing any mode
                        // after Off shows them again.
                        getTransforms().setVisible(true);
                        repaint = getTransforms().setMode(
                            VisualTransformControls.MODE_SCALING);
                    }
                    else if (src == rotateItem) {
                        getTransforms().setVisible(true);
                        repaint = getTransforms().setMode(
                            VisualTransformControls.MODE_ROTATING);
                    }
                    else if (src == skewItem) {
                        getTransforms().setVisible(true);
                        repaint = getTransforms().setMode(
                            VisualTransformControls.MODE_SHEARING);
                    }
                    else if (src == perspectiveItem) {
                        getTransforms().setVisible(true);
                        repaint = getTransforms().setMode(
                            VisualTransformControls.MODE_PERSPECTIVE);
                    }
                    else if (src == warpItem) {
                        getTransforms().setVisible(true);
                        repaint = getTransforms().setMode(
                            VisualTransformControls.MODE_WARPING);
                    }
                    // The source is cast without a check, so this listener must only be attached
                    // to buttons; here it is attached to the six radio items.
                    AbstractButton button = (AbstractButton)src;
                    // Clears the off, scale, rotate and skew items other than the clicked one;
                    // updateComponents below then sets every item's state from the controls when
                    // they exist and a VisualMember is selected.
                    if (offItem != button) {
                        offItem.setSelected(false);
                    }
                    if (scaleItem != button) {
                        scaleItem.setSelected(false);
                    }
                    if (rotateItem != button) {
                        rotateItem.setSelected(false);
                    }
                    if (skewItem != button) {
                        skewItem.setSelected(false);
                    }
                    if (repaint) {
                        // The Repaintable comes from the constructor and is used without a null
                        // check, so a repaint request needs one to have been given.
                        repaintable.repaint(
                            getSelectionModel().getSelection());
                    }
                    // Resynchronises the radio states with the controls, so the mode the controls
                    // actually report decides which item ends up selected.
                    updateComponents();
                }
            };

    // -----------------------------------
    // -------- OBJECT METHODS -----------
    // -----------------------------------

    public JMenu getMenu() {
        return menu;
    }

    /**
     * Called from the HandleEditor constructor, before the subclass's own field initialisers have
     * run, so an override must not depend on subclass instance fields; the same holds for
     * isWarpSupported.
     */
    public abstract boolean isPerspectiveSupported();

    public abstract boolean isWarpSupported();

    /**
     * A new editor. Takes a repaintable to fire repaint events on
     * if the application of the transform needs a repaint.
     *
     * @param appFrame the appframe we are working in.
     */
    public HandleEditor(ApplicationFrame appFrame,
                        Repaintable repaintable) {
        super(appFrame);
        // Field initialisers run after super(appFrame) returns and before this line, so the menu
        // and all items already exist here.
        menu.add(scaleItem);
        menu.add(rotateItem);
        menu.add(skewItem);
        if (isPerspectiveSupported()) {
            menu.add(perspectiveItem);
        }
        if (isWarpSupported()) {
            menu.add(warpItem);
        }
        // Off sits below a separator at the bottom, after whichever modes were added.
        menu.addSeparator();
        menu.add(offItem);
        this.repaintable = repaintable;
        // Any action the document manager reports whose source is an AddAction makes the subclass
        // reset its state through resetForNewObject.
        getDocumentManager().addActionListener(
            new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (e.getSource() instanceof AddAction) {
                            resetForNewObject();
                        }
                    }
                }
            );
        // Stores this editor under HANDLE_EDITOR_KEY so code holding the document manager can look
        // it up.
        getDocumentManager().set(HANDLE_EDITOR_KEY, this);
        offItem.addActionListener(menuActionListener);
        scaleItem.addActionListener(menuActionListener);
        rotateItem.addActionListener(menuActionListener);
        skewItem.addActionListener(menuActionListener);
        // Warp and perspective items are wired even when left out of the menu, and
        // updateComponents still sets their selected state.
        warpItem.addActionListener(menuActionListener);
        perspectiveItem.addActionListener(menuActionListener);
    }

    /**
     * Called when the document manager reports an AddAction.
     */
    public abstract void resetForNewObject();

    /**
     * Updates the menu items to show the current transform state.
     */
    public void updateComponents() {
        VisualTransformControls vtc = getTransforms();
        Object[] selection = selectionModel.getSelection();
        // Becomes true as soon as any selected object is a VisualMember; other kinds of objects in
        // the selection do not matter.
        boolean shouldShow = false;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) {
                shouldShow = true;
            }
        }
        // With no controls or no VisualMember selected, the whole menu is disabled and the items
        // keep whatever states they had.
        if (vtc != null && shouldShow) {
            menu.setEnabled(true);
            // Inactive controls show Off whatever mode they still hold; otherwise the item for
            // getMode is selected, and a mode matching none of the five constants leaves every
            // item unchanged.
            if (!vtc.isActive()) {
                offItem.setSelected(true);
                scaleItem.setSelected(false);
                rotateItem.setSelected(false);
                skewItem.setSelected(false);
                warpItem.setSelected(false);
                perspectiveItem.setSelected(false);
            }
            else if (vtc.getMode() ==
                     VisualTransformControls.MODE_SCALING) {
                offItem.setSelected(false);
                scaleItem.setSelected(true);
                rotateItem.setSelected(false);
                skewItem.setSelected(false);
                warpItem.setSelected(false);
                perspectiveItem.setSelected(false);
            }
            else if (vtc.getMode() ==
                     VisualTransformControls.MODE_ROTATING) {
                offItem.setSelected(false);
                scaleItem.setSelected(false);
                rotateItem.setSelected(true);
                skewItem.setSelected(false);
                warpItem.setSelected(false);
                perspectiveItem.setSelected(false);
            }
            else if (vtc.getMode() ==
                     VisualTransformControls.MODE_SHEARING) {
                offItem.setSelected(false);
                scaleItem.setSelected(false);
                rotateItem.setSelected(false);
                skewItem.setSelected(true);
                warpItem.setSelected(false);
                perspectiveItem.setSelected(false);
            }
            else if (vtc.getMode() ==
                     VisualTransformControls.MODE_PERSPECTIVE) {
                offItem.setSelected(false);
                scaleItem.setSelected(false);
                rotateItem.setSelected(false);
                skewItem.setSelected(false);
                warpItem.setSelected(false);
                perspectiveItem.setSelected(true);
            }
            else if (vtc.getMode() ==
                     VisualTransformControls.MODE_WARPING) {
                offItem.setSelected(false);
                scaleItem.setSelected(false);
                rotateItem.setSelected(false);
                skewItem.setSelected(false);
                warpItem.setSelected(true);
                perspectiveItem.setSelected(false);
            }
        }
        else {
            menu.setEnabled(false);
        }
    }

    /**
     * Accepts the selection based on its leading object.
     */
    public boolean acceptsSelection() {
        return acceptsLeadingSelection();
    }

    /**
     * Only accepts those DocumentNodes that are VisualMembers.
     *
     * @param obj the DocumentNode object to accept.
     * @return true iff the object is a VisualMember.
     */
    public boolean acceptsObject(DocumentNode obj) {
        return obj instanceof VisualMember;
    }

    /**
     * A convenience method that returns the shared transforms control
     * from the document editor (that is, a VisualTransformControls
     * object.)
     *
     * @return the transforms object for the document, or null if there
     * is no document editor.
     */
    public VisualTransformControls getTransforms() {
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor != null) {
            // The controls are shared per document editor under the "visualTransformControls" key;
            // the cast throws ClassCastException if another type is stored there, and null from
            // get is returned as is.
            return (VisualTransformControls)
                docEditor.get("visualTransformControls", null);
        }
        return null;
    }

    public void updateEditorLocale(Locale l) {
        menu.updateLocale(l);
        // Unlike the menu, the items are not handed the locale; their text comes again from
        // Strings.Get with the keys used when they were created.
        offItem.setText(Strings.Get("HandleEditor.Off"));
        scaleItem.setText(Strings.Get("HandleEditor.Scale"));
        rotateItem.setText(Strings.Get("HandleEditor.Rotate"));
        skewItem.setText(Strings.Get("HandleEditor.Skew"));
        perspectiveItem.setText(Strings.Get("HandleEditor.Perspective"));
        warpItem.setText(Strings.Get("HandleEditor.Warp"));
    }
}
