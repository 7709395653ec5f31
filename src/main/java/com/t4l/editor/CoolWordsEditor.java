/*
 * Fills a selected text box with an image texture sized to that box. setFill asks the user for an
 * image file when none is given, then narrows the selection to one text box, preferring the lead
 * selection and otherwise taking the first text box found, looking through scroll panes to their
 * first child. The texture tile matches the box's width and height, and the fill is applied
 * through setFillToTexturePaint. Objects are accepted when they are text boxes or scroll panes
 * whose first child is one.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

/** Performs operations related to the "Cool Words" feature.
 */
public abstract class CoolWordsEditor extends FillableEditor {	

	public CoolWordsEditor(ApplicationFrame frame) {
		super(frame, false);
	}
	
	public boolean setFill(File file) {
		if(file == null) {
			FilenameFilter imageFilter = ImageUtilities.getFilenameFilter();
			file = MiscFileDialog.openFileDialog(null, this.appFrame,
					imageFilter, Strings.Get("CoolWordsEditor.SupportedImages")); //$NON-NLS$
			// Dismissing the dialog aborts with UserCancelledException instead of returning false.
			if(file == null) throw new UserCancelledException();
		}

		// The image is loaded before the selection is checked, so a selection without a text box
		// is only reported after the file is read.
		BufferedImage image = ImageUtilities.createBufferedImage(file);

		SelectionModel selectionModel = this.getSelectionModel();
		
		DocumentNode lead = selectionModel.getLeadingSelection();
		
		//if lead is a VisualScrollPane, let's cheat and say it's a VisualTextBox.
		//this is just to make the error handling below work a bit more correctly.
		if(lead instanceof VisualScrollPane) {
			lead = ((VisualScrollPane) lead).getChildAt(0);
		}
		if(!(lead instanceof VisualTextBox)) {
			lead = null;
			DocumentNode[] selection = selectionModel.getSelection();
			for(int i = 0; i < selection.length; i++) {
				if(selection[i] instanceof VisualScrollPane) {
					selection[i] = ((VisualScrollPane) selection[i]).getChildAt(0);
				}
				if(selection[i] instanceof VisualTextBox) {
					lead = selection[i];
					// Setting i to the length ends the loop at the first text box found.
					i = selection.length;
				}
			}
		}
		if(lead == null) {
			throw new RuntimeException(Strings.Get("CoolWordsEditor.SelectionDidNotContainTextBox")); //$NON-NLS$
		}
		// Narrows the selection to the single chosen text box before the fill is applied.
		selectionModel.setSelection(new DocumentNode[] { lead });

		VisualTextBox tb = (VisualTextBox) lead;
		Rectangle2D bounds = tb.getBounds(false, true);
		
		// The tile starts at the origin and truncates the box size, e.g. bounds of 120.7 by 40.2
		// give a 120 by 40 tile.
		CachingTexturePaint texturePaint = new CachingTexturePaint(image, new Rectangle(
				0, 0, (int) bounds.getWidth(), (int) bounds.getHeight()));

		return this.setFillToTexturePaint(texturePaint, null);
	}
	
	/**
	 * @see com.t4l.editor.Editor#acceptsObject(com.t4l.tree.DocumentNode)
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		return (obj instanceof VisualTextBox);
	}
	
	public boolean shouldShow() {
		DocumentNode[] selection = this.getSelectionModel().getSelection();
		return this.acceptsAllObjects(selection, true);
	}
	
	/**
	 * Does nothing, so fills set by this editor are not recorded.
	 */
	public void recordFill(Object obj) {
	}
}
