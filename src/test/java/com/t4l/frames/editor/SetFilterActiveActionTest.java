/*
 * Checks that SetFilterActiveAction, built from the selection of a SimpleDocumentEditor, switches
 * off the filter of each selected picture. It also checks that undo gives each picture back its
 * own earlier state.
 */
package com.t4l.frames.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SetFilterActiveActionTest {

	@Test
	public void turnsTheSelectedMembersFiltersOffAndUndoRestoresThem() throws Exception {
		SimpleDocumentEditor editor = new SimpleDocumentEditor();
		VisualImage a = new VisualImage(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB));
		VisualImage b = new VisualImage(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB));
		// Only b has the filter flag set; a starts with no value under FILTER_ACTIVE_KEY, and undo
		// must return it to that.
		b.setFilterActive(true);
		VisualCanvas canvas = new VisualCanvas(Color.white, 20, 20);
		canvas.add(a, false);
		canvas.add(b, false);
		editor.getSelectionModel().setSelection(new DocumentNode[] { a, b });

		SetFilterActiveAction action = new SetFilterActiveAction(editor, false, null);
		// Both selected members are counted as changed, not only b, whose flag was set.
		assertEquals(2, action.getChangedObjects().length);
		action.doAction();
		assertFalse(a.isFilterActive());
		assertFalse(b.isFilterActive());

		action.undoAction();
		// Undo removes a's value instead of storing false, so a is back to having no value at all.
		assertNull(a.getValue(VisualMember.FILTER_ACTIVE_KEY));
		assertTrue(b.isFilterActive());
	}
}
