/*
 * Checks that after a transition is added to a new window, the inspector's transition editor shows
 * it by name in its list. The window is built and the transition is added on the Swing event
 * thread. The test then polls until the editor reports the same transition before reading the
 * renderer's selected label.
 */
package com.t4l.frames.editor;

import static org.junit.Assert.assertEquals;

import com.t4l.frames.FRWindow;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.transition.BricTransitionRenderer;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FramesTransitionEditorTest {
	FRWindow w;

	/**
	 * Depth-first search for the first JList inside c; returns null when there is none.
	 */
	static JList list(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (k instanceof JList) return (JList) k;
			if (k instanceof Container && list((Container) k) != null) return list((Container) k);
		}
		return null;
	}

	/** A transition added from the library: the inspector's list shows it by its name. */
	@Test
	public void theTransitionListShowsTheTransitionsName() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w = new FRWindow();
				w.addTransition(BricTransitionRenderer.BLINDS_2, BricTransitionRenderer.BLINDS_2.getDefaultOption());
			}
		});
		FramesTransitionEditor editor = (FramesTransitionEditor) w.getInspector().getEditorInspectorSheet()
				.getEditors(FramesTransitionEditor.class)[0];
		JList list = list(editor.getComponents()[0][0]);
		// Polls up to 100 times at 50 ms, about 5 s, for the editor's UI transition to match; the
		// assertion runs even if it never does.
		for (int tries = 0; tries < 100 && !BricTransitionRenderer.BLINDS_2.equals(editor.getUITransition()); tries++) {
			Thread.sleep(50);
		}
		assertEquals("Blinds", ((ResourceLabelListCellRenderer) list.getCellRenderer()).getSelectedResourceLabel().getText());
	}
}
