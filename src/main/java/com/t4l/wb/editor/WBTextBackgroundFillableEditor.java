/*
 * Background fill editor for text boxes and HTML text boxes, including ones wrapped in a scroll
 * pane, kept out of the menu and with the background fill marked optional.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicBackgroundFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

public class WBTextBackgroundFillableEditor extends BasicBackgroundFillableEditor {
		public boolean isMenuItemVisible() {
		return false;
	}
    public WBTextBackgroundFillableEditor(ApplicationFrame frame) {
        super(frame);
    }
    public String getLabelText() {
        return Strings.Get("backgroundFillableEditorShowBackgroundLabel"); //$NON-NLS-0$ //$NON-NLS-1$
    }
    public boolean acceptsObject(DocumentNode obj) {
        // A scroll pane is judged by its first child, so a pane holding a text box is accepted.
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox)
            return true;
        if (obj instanceof VisualHTMLTextBox)
            return true;

        return false;
    }
    public boolean isBackgroundFillOptional() {
        return true;
    }
   
}
