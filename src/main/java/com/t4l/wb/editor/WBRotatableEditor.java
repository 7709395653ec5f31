/*
 * Variant of the rotation editor whose isRotatingSeparately always returns true; construction and
 * object acceptance are passed straight to BasicRotatableEditor.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicRotatableEditor;
import com.t4l.tree.DocumentNode;

public class WBRotatableEditor extends BasicRotatableEditor
{

    public boolean isRotatingSeparately()
    {
        return true;
    }

    public WBRotatableEditor(ApplicationFrame frame)
    {
        super(frame);
    }

    public boolean acceptsObject(DocumentNode obj)
    {
        return super.acceptsObject(obj);
    }
}
