/*
 * Lets the user view and change the color held by a ColorObservable through a lazily built panel
 * holding a color well, a palette, an eyedropper toggle and a color-dialog button; subclasses
 * decide which document nodes are accepted. The eyedropper flips a mode flag stored on the canvas
 * and, once per canvas, installs a listener that mirrors that flag back into the button. The
 * dialog is a SimpleColorChooserPanel shared by all editors of the same frame; it previews each
 * change live on the observable and puts the original paint back on cancel.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ColorObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A skeletal implementation for an editor (a {@link Editor}) that edits a
 * color observable (see {@link ColorObservable}). The panel built by this
 * editor has an eyedropper and a color dialog button, and uses a
 * {@link EditorColorWell} and {@link EditorColorPalette} to host the color.
 */
public abstract class AbstractColorObservableEditor extends Editor {

    /**
     * Toggles the canvas's eyedropper mode.
     */
    ToolbarButton eyedropper;

    /**
     * Brings up the color dialog.
     */
    ToolbarButton colorDialog;

    /**
     * Handles events sent by the eyedropper and color dialog.
     */
    ActionListener actionListener = new ActionListener() {

        // One listener serves both buttons, telling them apart by identity against the current
        // button fields, which are replaced whenever a new panel is built.
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == eyedropper) {
                VisualCanvas vc = appFrame.getCanvas();
                if (vc != null) {
                    boolean v = false;
                    // An unset mode counts as off, so the first click turns the eyedropper on.
                    if (vc != null && vc.getValue("key.eyedropper.mode") != null) {
                        v = ((Boolean) vc.getValue("key.eyedropper.mode")).booleanValue();
                    }
                    vc.setTransientValue("key.eyedropper.mode", new Boolean(!v));
                    // The marker value ensures the listener is added at most once per canvas, even
                    // across repeated clicks or several editors.
                    if (vc.getTransientValue("key.eyedropper.listener") == null) { //add the listener if it's not there yet
                        vc.addPropertyChangeListener(new PropertyChangeListener() {

                            // Keeps the button's selected look in step with the mode whenever the
                            // canvas reports a change to it, including changes not made by this
                            // editor.
                            public void propertyChange(PropertyChangeEvent e) {
                                VisualCanvas vc = (VisualCanvas) e.getSource();
                                if (e.getPropertyName().equals("key.eyedropper.mode")) {
                                    boolean v = ((Boolean) vc.getValue("key.eyedropper.mode"));
                                    eyedropper.setSelected(v);
                                }
                            }
                        });
                        vc.setTransientValue("key.eyedropper.listener", "added");
                    }
                }
            } else if (e.getSource() == colorDialog) {
                showDialog();
            }
        }
    };

    /**
     * The subpanel of this editor. The actual subpanel class is a detail of this
     * class's implementation; no assumptions shall be made about it.
     */
    SimplePanel simplePanel;
    
    /**
     * The observable this editor edits.
     */
    ColorObservable observable;

    /**
     * The well and palette are bound to the observable that is current when the panel is
     * constructed, which is why setObservable builds a new panel.
     */
    class SimplePanel extends JPanel implements Localizable {

        private static final long serialVersionUID = 1L;

        EditorColorWell colorWell;
        EditorColorPalette colorPalette;

        public SimplePanel() {
            super(new GridBagLayout());

            // Buttons get one pixel of padding, except on Windows and Linux, where they get none.
            int pad = 1;
            if (OSTricks.usingWindows || OSTricks.usingLinux) {
                pad = 0;
            }

            // Constructing a panel also assigns the outer eyedropper and colorDialog fields that
            // actionListener compares event sources against.
            eyedropper = new ToolbarButton("editor/gui/resources/eyedropper.png", "", Strings.Get("eyedropperToolTip"), pad, false, true);
            eyedropper.addActionListener(actionListener);
            colorDialog = new ToolbarButton("editor/gui/resources/colorwheel.png", "", Strings.Get("colorDialogToolTip"), pad, false, false);
            colorDialog.addActionListener(actionListener);

            colorWell = new EditorColorWell(null, observable);
            colorWell.setOpaque(false);

            colorPalette = new EditorColorPalette(observable);
            colorPalette.setOpaque(false);

            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setOrientation(JToolBar.VERTICAL);
            weeToolbar.setFloatable(false);
            weeToolbar.add(eyedropper);
            weeToolbar.add(colorDialog);

            JPanel innerPanel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            // Column 0 holds the well on row 0 with half vertical weight, then the toolbar below
            // it, spanning two rows and anchored to the top.
            c.gridx = 0;
            c.gridy = 0;
            c.insets = Editor.normalInsets;
            c.weightx = 0;
            c.weighty = .5;
            c.fill = GridBagConstraints.BOTH;
            innerPanel.add(colorWell, c);

            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTH;
            c.gridheight = 2;
            c.weighty = 1;
            innerPanel.add(weeToolbar, c);

            // Column 1 holds the palette, spanning three rows and taking all extra width and
            // height.
            c.gridx++;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.BOTH;
            c.gridheight = 3;
            innerPanel.add(colorPalette, c);

            // The inner panel stretches across this panel's width and sits against its bottom
            // edge.
            c.gridx = 0;
            c.gridy = 0;
            c.gridheight = 1;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.weighty = 0;
            c.anchor = GridBagConstraints.SOUTH;
            this.add(innerPanel, c);
        }

        public void updateLocale(Locale l) {
        }

        public void updatePanel() {
        }
        
    }
    public AbstractColorObservableEditor(ApplicationFrame frame, ColorObservable observable) {
        super(frame);
        this.observable = observable;
    }

    /**
     * An AbstractColorObservableEditor should use specifically this observable.
     */
    public ColorObservable getObservable() {
        return this.observable;
    }
    
    /**
     * An AbstractColorObservableEditor should use specifically this observable.
     */
    public void setObservable(ColorObservable observable) {
        // If no panel has been built yet, nothing is rebuilt here; getComponents later builds one
        // with the new observable.
        this.observable = observable;
        if (this.simplePanel != null) {
            simplePanel = new SimplePanel();
        }
    }

    /**
     * Subclasses must implement this.
     */
    public abstract boolean acceptsObject(DocumentNode obj);

    /**
     * The panel is built on the first request and reused afterwards, giving a single row with a
     * single component.
     */
    public JComponent[][] getComponents() {
        if (simplePanel == null) {
            simplePanel = new SimplePanel();
        }
        return new JComponent[][] { {simplePanel}};
    }

    /**
     * Requires that getComponents has already built the panel.
     */
    public void setColor(Color c) {
        simplePanel.colorPalette.grid.setColor(c);
    }

    /**
     * Every leaf object of the selection must be accepted, not just one.
     */
    public boolean acceptsSelection() {
        return acceptsAllObjects(this.getSelectionModel().getLeafObjects(), true);
    }

    /**
     * There is nothing to refresh before the panel exists.
     */
    public void updateComponents() {
        if (simplePanel == null) {
            return;
        }
            simplePanel.updatePanel();
    }
    
    /**
     * These are static, so chooser panels are shared by all editors and kept one per frame; the
     * sentinel key stands in for a null frame because Hashtable rejects null keys.
     */
    static Hashtable colorChooserTable = new Hashtable();
    static Object nullKey = new Object();

    /** Returns the color chooser panel shared for the given frame. */
    private static SimpleColorChooserPanel
    getColorChooserPanel(JFrame frame) {
        Object hashKey = frame;if (hashKey==null) hashKey = nullKey;
        SimpleColorChooserPanel panel = (SimpleColorChooserPanel) colorChooserTable.get(hashKey);
        if (panel == null) {
            panel = new SimpleColorChooserPanel(Color.black);
            colorChooserTable.put(hashKey,panel);
        }
        return panel;
    }

    /** Launches the color dialog. */
    public void showDialog() {
        // Only a plain Color can seed the chooser's saved color; any other paint is still restored
        // on cancel.
        SimpleColorChooserPanel colorChooserPanel = getColorChooserPanel(appFrame);
        Paint oldColor = observable.getColor();
        if (oldColor instanceof Color) {
            colorChooserPanel.setSavedColor((Color) oldColor);
        }
        // The listener is attached only while this dialog call runs, so a shared chooser does not
        // push colors into this editor's observable when another editor opens it.
        colorChooserPanel.addChangeListener(dialogListener);
        int result = colorChooserPanel.showDialog(appFrame, colorChooserPanel.getDialogTitle(), true, false);
        colorChooserPanel.removeChangeListener(dialogListener);
        // A result of 1 commits the chooser's saved color; any other result restores the paint
        // read before opening, which undoes the live previews.
        if (result == 1) {
            observable.setColor(colorChooserPanel.getSavedColor());
        } else { //canceled or nothing pressed -- go back to old color
            observable.setColor(oldColor);
        }
    }

    /**
     * Copies each color the chooser reports into the observable, giving a live preview while the
     * dialog is open.
     */
    ChangeListener dialogListener = new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            Object src = e.getSource();
            if (src instanceof SimpleColorChooserPanel) {
                observable.setColor(((SimpleColorChooserPanel) src).getColor());
            }
        }
    };
}
