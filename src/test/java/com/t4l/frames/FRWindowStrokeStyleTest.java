/*
 * Adds two shapes to a new frame, picks the Wave style with one selected and the Calligraphy style
 * with the other, then selects the first shape again without picking. The style list must then
 * show Wave, the style of the shape now selected. Each step runs through edit, which waits for the
 * window's queued actions.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import com.t4l.frames.editor.FRStrokeEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The inspector's Stroke style list shows the style of the shape selected, not the one last picked. */
public class FRWindowStrokeStyleTest {
	static FRWindow w;
	static JComboBox styles;
	/**
	 * Two 100x100 shapes side by side that do not overlap, built once and added to the canvas in
	 * the test.
	 */
	static VisualShape wave = new VisualShape(new Rectangle(50, 50, 100, 100)), calligraphy = new VisualShape(new Rectangle(250, 50, 100, 100));

	/**
	 * The step runs on the event thread, the pending actions are polled every 20 ms until there
	 * are none, and an empty invokeAndWait then lets anything those actions posted run first.
	 */
	static void edit(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		while (w.actionManager.getPendingActionCount() > 0) Thread.sleep(20);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Selects the shape and, unless pick is -1, picks that row of the list: 2 Calligraphy, 3 Wave. */
	static void select(final VisualShape s, final int pick) throws Exception {
		edit(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { s });
				if (pick >= 0) styles.setSelectedIndex(pick);
			}
		});
	}

	@Test(timeout = 60000)
	public void theListShowsTheSelectedShapesStyle() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w = new FRWindow();
				w.addFrame((VisualCanvas) null);
				w.getCanvas().add(wave, false);
				w.getCanvas().add(calligraphy, false);
				// The style list is the component at [2][1] of the first stroke editor's grid.
				styles = (JComboBox) w.getInspector().getEditorInspectorSheet().getEditors(FRStrokeEditor.class)[0].getComponents()[2][1];
			}
		});
		select(wave, 3);
		select(calligraphy, 2);
		// The -1 selects without picking, so the list must now show the stored style.
		select(wave, -1);
		assertEquals("Wave", styles.getSelectedItem().toString());
	}
}
