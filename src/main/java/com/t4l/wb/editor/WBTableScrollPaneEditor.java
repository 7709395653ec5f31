/*
 * Offers a single checkbox that toggles the vertical scroll bar of scroll panes that belong to
 * tables. The checkbox's listener writes its state through setVerticalScrollBarVisible, while
 * updateComponents copies the current state back into the checkbox under the adjusting counter, so
 * the listener stays quiet during that sync.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ScrollPaneEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class WBTableScrollPaneEditor extends ScrollPaneEditor {
    /**
     * Greater than zero while updateComponents is setting the checkbox, and the listener returns
     * early for that whole time.
     */
    int adjusting = 0;
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (adjusting > 0) return;
            setVerticalScrollBarVisible(verticalCheckbox.isSelected());
        }
    };
     LocalizedCheckBox verticalCheckbox = new LocalizedCheckBox("scrollPaneEditorShowLabel");

    public WBTableScrollPaneEditor(ApplicationFrame frame) {
        super(frame);
        verticalCheckbox.setToolTipText(new LocalizedString.Basic("scrollPaneEditorShowTooltip")); //$NON-NLS-0$ //$NON-NLS-1$
        verticalCheckbox.addActionListener(actionListener);
    }
    /**
     * One row, with an empty first cell and the checkbox in the second.
     */
    public JComponent[][] getComponents() {
        return new JComponent[][]{
            {null, verticalCheckbox }};
    }
    public void updateComponents() {
        adjusting++;
        verticalCheckbox.setSelected(isVerticalScrollBarVisible());
        adjusting--;
    }
    public boolean acceptsObject(DocumentNode node) {

        /*
         *   only care if the node is a table 
         */
        boolean tableAccepted =        //if node is descendant of table class
        node.isDescendantOf(VisualTable.class)
            						||
            						(node instanceof VisualTable)
        						;

        // Nodes that neither are a table nor are a descendant of one are rejected before the
        // netcast and button checks run.
        if (!tableAccepted) 
            return false;        
        
        boolean isNetcast = node.isDescendantOf(VisualNetcast.class);
        if (isNetcast) 
            return false;
        
        // A member whose parent group is a button is refused. A member with no parent group falls
        // through to the base class check.
        if (node instanceof VisualMember) {
            VisualGroup group = ((VisualMember)node).getParentGroup(node);
            if (group != null)
                if (group.isButton())
                    return false;
        }

        return super.acceptsObject(node);
    }
}
