/*
 * Exposes four handle kinds (node, scaling, animation, paint) as both checkboxes and checkbox menu
 * items, with each pair switching the matching controls object of the frame's canvas panel on or
 * off. The constructor registers the editor as a root-pane client property so that get can find
 * it. It also hooks one change listener onto all four controls objects, so any change runs
 * updateComponents and copies each active flag back into both its checkbox and its menu item. In
 * playback mode every box is shown unchecked and disabled.
 */
package com.t4l.wb.editor;

import com.obberex.inspector.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBHandleEditor extends Editor {
    /**
     * These are the inspector checkboxes, listed by getComponents and addToInspector only when
     * includeCheckboxes is set.
     */
    LocalizedCheckBox nodeCheckbox = new LocalizedCheckBox("HandleEditor.nodeHandles"); 
    LocalizedCheckBox scalingCheckbox = new LocalizedCheckBox("HandleEditor.scalingHandles");
    LocalizedCheckBox animationCheckbox = new LocalizedCheckBox("HandleEditor.animationHandles");
    LocalizedCheckBox paintCheckbox = new LocalizedCheckBox("HandleEditor.paintHandles");
   
    /**
     * These are the menu counterparts of the checkboxes and use the same localisation keys. They
     * are returned by getMenuItems regardless of includeCheckboxes.
     */
    LocalizedCheckBoxMenuItem nodeMenuItem = new LocalizedCheckBoxMenuItem("HandleEditor.nodeHandles");
    LocalizedCheckBoxMenuItem scalingMenuItem = new LocalizedCheckBoxMenuItem("HandleEditor.scalingHandles");
    LocalizedCheckBoxMenuItem animationMenuItem = new LocalizedCheckBoxMenuItem("HandleEditor.animationHandles");
    LocalizedCheckBoxMenuItem paintMenuItem = new LocalizedCheckBoxMenuItem("HandleEditor.paintHandles");
    final boolean includeCheckboxes;

    /**
     * Dispatches on source identity, so a checkbox and its menu item drive the same controls
     * object. The repaint shows or hides the handles. updateComponents then copies the new state
     * into the twin control that was not clicked.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
            VisualCanvasPanel vcp = getVisualCanvasPanel();
            if (e.getSource()==nodeCheckbox) {
                VisualShapeControls.get(vcp).setActive(nodeCheckbox.isSelected());
            } else if (e.getSource()==nodeMenuItem) {
                VisualShapeControls.get(vcp).setActive(nodeMenuItem.isSelected());
            } else if (e.getSource()==animationCheckbox) {
                VisualPathControls.get(vcp).setActive(animationCheckbox.isSelected());
            } else if (e.getSource()==animationMenuItem) {
                VisualPathControls.get(vcp).setActive(animationMenuItem.isSelected());
            } else if (e.getSource()==paintCheckbox) {
                VisualPaintControls.get(vcp).setActive(paintCheckbox.isSelected());
            } else if (e.getSource()==paintMenuItem) {
                VisualPaintControls.get(vcp).setActive(paintMenuItem.isSelected());
            } else if (e.getSource()==scalingCheckbox) {
                VisualTransformControls.get(vcp).setActive(scalingCheckbox.isSelected());
            } else if (e.getSource()==scalingMenuItem) {
                VisualTransformControls.get(vcp).setActive(scalingMenuItem.isSelected());                
            }
            vcp.repaint();
            updateComponents();
        }
    };
    
    public int getEditingPanelAlignment() {
        return SwingConstants.BOTTOM;
    }
    
    /**
     * Returns the editor that the constructor registered for this frame, or null if none was
     * built, since getClientProperty yields null for an absent key.
     */
    public static WBHandleEditor get(ApplicationFrame appFrame) {
    	return (WBHandleEditor)appFrame.getRootPane().getClientProperty("WBHandleEditor");
    }
    
    public WBHandleEditor(ApplicationFrame appFrame, boolean includeCheckboxes) {
        super(appFrame);
        // A second editor built for the same frame replaces the first under this key.
        appFrame.getRootPane().putClientProperty("WBHandleEditor", this);
        this.includeCheckboxes = includeCheckboxes;
        
        nodeCheckbox.addActionListener(actionListener); 
        scalingCheckbox.addActionListener(actionListener);
        animationCheckbox.addActionListener(actionListener);
        paintCheckbox.addActionListener(actionListener);
       
        nodeMenuItem.addActionListener(actionListener);
        scalingMenuItem.addActionListener(actionListener);
        animationMenuItem.addActionListener(actionListener);
        paintMenuItem.addActionListener(actionListener);
                
        // One listener is shared by all four controls objects, so the boxes stay in step with
        // changes made by any code, not only by this editor.
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateComponents();
            }  
        };

        VisualShapeControls.get(getVisualCanvasPanel()).addChangeListener(changeListener);
        VisualPathControls.get(getVisualCanvasPanel()).addChangeListener(changeListener);
        VisualPaintControls.get(getVisualCanvasPanel()).addChangeListener(changeListener);
        VisualTransformControls.get(getVisualCanvasPanel()).addChangeListener(changeListener);
    }

    /**
     * Every object and every selection is accepted, so the handle toggles stay available whatever
     * is selected.
     */
    public boolean acceptsObject(DocumentNode obj) {
        return true;
    }
    
    /**
     * Returns false without adding rows when the checkboxes are excluded. Otherwise it adds one
     * row per handle kind, in node, scaling, animation, paint order.
     */
    public boolean addToInspector(InspectorLayout layout) {
        if (!includeCheckboxes)
            return false;
        layout.addRow(nodeCheckbox, 2, true);
        layout.addRow(scalingCheckbox, 2, true);
        layout.addRow(animationCheckbox, 2, true);
        layout.addRow(paintCheckbox, 2, true);
        return true;
    }

    public JComponent[][] getComponents() {
        // This returns a single empty row rather than no rows.
        if (!includeCheckboxes)
            return new JComponent[][]{new JComponent[0]};
        return new JComponent[][]{{nodeCheckbox}, {scalingCheckbox}, {animationCheckbox}, {paintCheckbox}};
    }

    public boolean acceptsSelection() {
        return true;        
    }

    public void updateComponents() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        // Playback mode counts as preview, where handles are shown as off and cannot be toggled.
        boolean previewMode = vcp.getMode()==VisualCanvasPanel.PLAYBACK_MODE;
        
        // The controls' own active flags are left alone in preview. An active controls object
        // therefore shows unchecked during playback and checked again on the next refresh outside
        // it. Swing's setSelected fires no action event, so these calls do not loop back into
        // actionListener.
        animationMenuItem.setSelected(!previewMode && VisualPathControls.get(vcp).isActive());
        paintMenuItem.setSelected(!previewMode && VisualPaintControls.get(vcp).isActive());
        nodeMenuItem.setSelected(!previewMode && VisualShapeControls.get(vcp).isActive());
        scalingMenuItem.setSelected(!previewMode && VisualTransformControls.get(vcp).isActive());

        animationCheckbox.setSelected(!previewMode && VisualPathControls.get(vcp).isActive());
        paintCheckbox.setSelected(!previewMode && VisualPaintControls.get(vcp).isActive());
        nodeCheckbox.setSelected(!previewMode && VisualShapeControls.get(vcp).isActive());
        scalingCheckbox.setSelected(!previewMode && VisualTransformControls.get(vcp).isActive());
        
        animationMenuItem.setEnabled(!previewMode);
        paintMenuItem.setEnabled(!previewMode);
        nodeMenuItem.setEnabled(!previewMode);
        scalingMenuItem.setEnabled(!previewMode);        

        animationCheckbox.setEnabled(!previewMode);
        paintCheckbox.setEnabled(!previewMode);
        nodeCheckbox.setEnabled(!previewMode);
        scalingCheckbox.setEnabled(!previewMode);
    }

    public JMenuItem[] getMenuItems() {
        // The menu order is node, scaling, animation, paint, matching the checkbox order.
        return new JMenuItem[]{nodeMenuItem, scalingMenuItem, animationMenuItem, paintMenuItem}; 
    }
    
}
