/*
 * Abstract editor whose component grid is a single empty JPanel, one row of one cell, with a no-op
 * updateComponents for subclasses to build on.
 */
package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class BasicEditor extends Editor {
    protected JPanel simplePanel;

    /**
     * BasicEditor constructor comment.
     */
    public BasicEditor(ApplicationFrame f) {
        super(f);
        simplePanel = new JPanel();
    }

    /**
     * @return javax.swing.JComponent[][]
     */
    public JComponent[][] getComponents() {
        // A fresh array is made on each call, but it always wraps the same panel created in the
        // constructor.
        return new JComponent[][]{{simplePanel}};
    }

    public void updateComponents() {
    }
}
