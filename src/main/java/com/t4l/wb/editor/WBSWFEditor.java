/*
 * Lets the user switch looping on or off for a selected SWF member, using a checkbox in the editor
 * panel and a check box menu item that show the same state. Either control feeds one ItemListener,
 * which performs a SetSWFOptionsAction only when the new value differs from the member's current
 * looping flag. A document manager listener calls updateComponents after each such action so both
 * controls show the model's state. The adjustingControls counter keeps the programmatic updates
 * inside updateComponents from being handled as new user edits.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.action.SetSWFOptionsAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WBSWFEditor extends Editor
{

    public WBSWFEditor(ApplicationFrame appFrame)
    {
        super(appFrame);
        loopMenuItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "animationEditorLoop");
        adjustingControls = 0;
        listener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Changes made by updateComponents raise item events too; returning here stops
                // them from becoming edits.
                if (adjustingControls > 0)
                    return;
                VisualSWFMember swf = getSWFMember();
                if (swf == null)
                    return;
                // Starts from the model value, so an event from any other source leaves looping
                // unchanged and ends at the equality check below.
                boolean loop = swf.isLooping();
                boolean loopSource = false;
                if (e.getSource() == loopCheckbox)
                {
                    loop = loopCheckbox.isSelected();
                    loopSource = true;
                } else
                if (e.getSource() == loopMenuItem)
                {
                    loop = loopMenuItem.getState();
                    loopSource = true;
                }
                // After one control is synced to the other, its event sees an equal value and
                // returns, so a single toggle produces only one action.
                if (loop == swf.isLooping())
                    return;
                try
                {
                    DocumentEditor docEditor = getDocumentEditor();
                    SetSWFOptionsAction action = new SetSWFOptionsAction(docEditor, loop);
                    docEditor.getActionManager().perform(action);
                }
                catch (LockedException ex)
                {
                    // A locked document puts both controls back to the unchanged model value.
                    updateComponents();
                }
            }
        };
        actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Refreshes only for SWF option actions; other document actions leave the controls
                // as they are.
                if (!(e.getSource() instanceof SetSWFOptionsAction))
                    return;
                else
                    updateComponents();
                return;
            }
        };
        label = new JLabel(Strings.Get("animationEditor"));
        getDocumentManager().addActionListener(actionListener);
        loopMenuItem.addItemListener(listener);
        loopCheckbox = new JCheckBox(Strings.Get("animationEditorLoop"));
        loopCheckbox.setToolTipText(Strings.Get("animationEditorLoopTip"));
        panel = new LocalizedPanel(new GridBagLayout())
        {
            public void updateLocale(Locale l)
            {
                // Changes the locale of the shared default strings before re-reading every label
                // and tooltip text from them.
                Strings.getDefaultStrings().setLocale(l);
                loopCheckbox.setText(Strings.Get("animationEditorLoop"));
                loopCheckbox.setToolTipText(Strings.Get("animationEditorLoopTip"));
                loopMenuItem.setText(Strings.Get("animationEditorLoop"));
                label.setText(Strings.Get("animationEditor"));
                updateComponents();
            }
        };
        GridBagConstraints c = new GridBagConstraints();
        c.insets = normalInsets;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        // 18 is GridBagConstraints.NORTHWEST and the fill values 2 and 0 below are HORIZONTAL and
        // NONE, so the label and checkbox sit at the top left of their cells.
        c.anchor = 18;
        panel.add(label, c);
        c.gridy++;
        c.weighty = 2D;
        c.fill = 2;
        c.gridy++;
        c.weighty = 1.0D;
        c.fill = 0;
        panel.add(loopCheckbox, c);
        loopCheckbox.addItemListener(listener);
    }

    public JComponent[][] getComponents()
    {
        return (new JComponent[][] { {
                                      panel
                                  }
        });
    }

    public void updateComponents()
    {
        VisualSWFMember swf = getSWFMember();
        // With no SWF member selected the controls keep their last values.
        if (swf == null)
            return;
        // Both controls are set while the counter is raised, so the listener ignores the item
        // events these setters fire.
        adjustingControls++;
        loopCheckbox.setSelected(swf.isLooping());
        loopMenuItem.setState(swf.isLooping());
        adjustingControls--;
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        return obj instanceof VisualSWFMember;
    }

    public boolean acceptsSelection()
    {
        return acceptsLeafNodesInSelection(true);
    }

    public VisualSWFMember getSWFMember()
    {
        // Prefers the leading selection; otherwise it returns the first SWF member in selection
        // order, or null if none is selected.
        Object obj = getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualSWFMember)
            return (VisualSWFMember)obj;
        Object selection[] = getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++)
            if (selection[i] instanceof VisualSWFMember)
                return (VisualSWFMember)selection[i];

        return null;
    }

    JCheckBoxMenuItem loopMenuItem;
    int adjustingControls;
    ItemListener listener;
    ActionListener actionListener;
    JPanel panel;
    JCheckBox loopCheckbox;
    JLabel label;
}
