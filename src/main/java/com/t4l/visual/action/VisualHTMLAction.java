package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.controls.VisualHTMLTextControls;

/**
 * Records a replacement of a VisualHTMLTextBox's HTML and text selection, setting the new HTML and
 * selection on do and the old ones on undo.
 */
public class VisualHTMLAction extends Action {

	private static final long serialVersionUID = 1L;
	String oldHTML;
	String newHTML;
	int[] oldSelection;
	int[] newSelection;
	
	public VisualHTMLAction(final DocumentEditor docEditor, final VisualHTMLTextBox box,
			String oldHTML, int[] oldSelection,
			String newHTML, int[] newSelection) throws LockedException {
		
		super(docEditor, new DocumentNode[] { box });
		this.oldHTML = oldHTML;
		this.newHTML = newHTML;
		this.oldSelection = oldSelection;
		this.newSelection = newSelection;
	}
	
	protected boolean concatenateAfter(final Action earlierAction) {
		// Assumes the earlier action is a VisualHTMLAction. If any character of the new HTML
		// between the positions getDifference returns is whitespace, the edits stay separate.
		// Otherwise this action keeps its new state and takes the earlier one's old state.
		VisualHTMLAction earlier = (VisualHTMLAction)earlierAction;
		int start = VisualHTMLTextControls.getDifference(newHTML, earlier.newHTML, true);
		int end = VisualHTMLTextControls.getDifference(newHTML, earlier.newHTML, false);
		
		for (int i = start; i <= end; i++) {
			char c = newHTML.charAt(i);
			if (Character.isWhitespace(c))
				return false;
		}
		
		this.oldHTML = earlier.oldHTML;
		this.oldSelection = earlier.oldSelection;
		return true;
	}
	
    protected void doWork() throws Exception {
        final Object[] obj = getChangedObjects();
        VisualHTMLTextBox box = (VisualHTMLTextBox)obj[0];
        box.setHTML(this.newHTML);
        // Selections are read as two-element arrays, start then end.
        box.setSelection(this.newSelection[0], this.newSelection[1]);
    }
    
    
    protected void undoWork() throws Exception {
    	final Object[] obj = getChangedObjects();
        VisualHTMLTextBox box = (VisualHTMLTextBox)obj[0];
        box.setHTML(this.oldHTML);
        box.setSelection(this.oldSelection[0], this.oldSelection[1]);
    }
    
}
