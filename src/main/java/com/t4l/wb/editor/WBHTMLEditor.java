/*
 * Adds a debug-only row with an Edit button for selections made solely of HTML text boxes, bare or
 * wrapped in a scroll pane. The button takes the first selected item and opens a modal dialog
 * holding its HTML in a text area. The text is written back only if it changed.
 */
package com.t4l.wb.editor;

import com.t4l.debug.Debugger;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualScrollPane;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class WBHTMLEditor extends Editor {

	JLabel label = new JLabel("HTML");
    JButton button = new JButton("Edit");
    
    ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Only the first selected node is used. If it is not an HTML text box after
            // unwrapping, a RuntimeException is thrown and no dialog opens.
            DocumentNode selection[] = getSelection();
            
            // dereference the scroller if necessary
    		if (selection[0] instanceof VisualScrollPane)
    			selection[0] = ((VisualScrollPane)selection[0]).getChildAt(0);
            
            VisualHTMLTextBox textBox = null;
            if (selection[0] instanceof VisualHTMLTextBox) {
                textBox = (VisualHTMLTextBox)selection[0];
            }
            
            if (textBox == null) throw new RuntimeException();
            editHTML(textBox);
        }
    };

    public WBHTMLEditor(WebBlenderFrame f) {
        super(f);

        button.addActionListener(buttonListener);
    }

    public void editHTML(VisualHTMLTextBox htmlBox) {
        
        String oldText = htmlBox.getHTML();
        
        JTextArea textArea = new JTextArea();
        textArea.setText(oldText);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(500, 400));
        // The message dialog blocks until it is closed and offers no cancel, so however it is
        // dismissed the edited text is compared and applied.
        JOptionPane.showMessageDialog(appFrame, scrollPane, "Edit HTML", JOptionPane.INFORMATION_MESSAGE);
        
        // Unchanged text leaves the box untouched, so setHTML runs only on a real edit.
        if (!oldText.equals(textArea.getText()))
            htmlBox.setHTML(textArea.getText());
        
    }
    
    public boolean acceptsObject(DocumentNode obj) {
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualHTMLTextBox)
            return true;
        return false;
    }

    public JComponent[][] getComponents() {
        // The editor shows a single row: the label, an empty middle cell, then the button.
        return new JComponent[][] {{label,null,button}};
    }

    public boolean acceptsSelection() {
        // Outside debugging this editor is never accepted. An empty selection is also refused by
        // the final length check.
        if (!Debugger.isDebugging())
            return false;
        DocumentNode obj[] = getSelection();
        for (int i = 0; i < obj.length; i++) {
            if (!acceptsObject(obj[i])) return false;
        }
        return obj.length > 0;
    }

    /**
     * Nothing is refreshed here, because the label and button do not depend on the selection.
     */
    public void updateComponents() {
        
    }
}
