/*
 * Text box editor that adds nothing beyond its base class and frame.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextBoxEditor;

public class WBTextBoxEditor extends BasicTextBoxEditor {
    public WBTextBoxEditor(ApplicationFrame frame) {
        super(frame);
    }
}
