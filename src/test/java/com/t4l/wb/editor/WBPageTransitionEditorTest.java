/*
 * Opens a frame on the event thread, picks BLINDS_2 in the page transition editor's combo box,
 * clicks its edit button, and then checks that the editor's model and its UI both report that
 * transition.
 */
package com.t4l.wb.editor;

import static org.junit.Assert.assertEquals;

import com.t4l.transition.BricTransitionRenderer;
import com.t4l.wb.WebBlenderFrame;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class WBPageTransitionEditorTest {
	/**
	 * Assigned inside the runnable and read after invokeAndWait has returned.
	 */
	WBPageTransitionEditor editor;

	/** Options of a page: a transition chosen, its edit button opens the list on that transition. */
	@Test
	public void theEditButtonOpensTheListOnThePagesTransition() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WebBlenderFrame frame = new WebBlenderFrame();
				frame.setVisible(true);
				editor = (WBPageTransitionEditor) frame.getInspector().getEditorInspectorSheet()
						.getEditors(WBPageTransitionEditor.class)[0];
				editor.comboBox.setSelectedItem(BricTransitionRenderer.BLINDS_2);
				// The click happens on the event thread right after the pick, so the edit button
				// acts on BLINDS_2.
				editor.edit.doClick();
			}
		});
		assertEquals(BricTransitionRenderer.BLINDS_2, editor.getModelTransition());
		assertEquals(BricTransitionRenderer.BLINDS_2, editor.getUITransition());
	}
}
