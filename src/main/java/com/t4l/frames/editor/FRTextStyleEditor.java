/*
 * Text style editor for an FRWindow that keeps the base editor's controls but adds nothing to the
 * object menu or the contextual menu, as both overrides are empty.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;

import java.awt.geom.Point2D;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class FRTextStyleEditor extends BasicTextStyleEditor {

    FRWindow frw = null;

    public FRTextStyleEditor( FRWindow f )
    {
        super(f);
        frw = f;
    }

    public void updateObjectMenu( JMenu menu )
    {
    }

    public void updateContextualMenu( JPopupMenu contextMenu, DocumentNode objectClicked, Point2D selectedPoint )
    {
    }

}
