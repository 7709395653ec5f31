/*
 * Adds a text box to a new frame, selects it, and ticks the bubble box in the inspector. The box
 * must be replaced by one bubble group holding a shape and then the text box. Undo must then bring
 * back a single text box with the same words.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.editor.TextBubbleEditor;
import com.t4l.frames.editor.FramesTextBubbleEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A text box of the animation program gets a bubble from its options, and loses it by Undo. */
public class FRWindowTextBubbleTest {
	static FRWindow w;

	/** Runs r on the event thread, then waits for the actions it queued. */
	static void edit(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		while (w.actionManager.getPendingActionCount() > 0) Thread.sleep(20);
		// An empty step, so that events posted by the finished actions are handled before the
		// caller goes on.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test(timeout = 60000)
	public void tickingTheBubbleBoxPutsTheTextInABubbleAndUndoTakesItOut() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		edit(new Runnable() {
			public void run() {
				w = new FRWindow();
				w.addFrame((VisualCanvas) null);
			}
		});
		final VisualCanvas canvas = w.getCanvas();
		edit(new Runnable() {
			public void run() {
				w.actions.makeMenuItem(w.actions.addText, false).doClick();
			}
		});
		final VisualTextBox text = (VisualTextBox) canvas.getChildAt(0);
		final String words = text.getText();
		edit(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { text });
			}
		});
		edit(new Runnable() {
			public void run() {
				FramesTextBubbleEditor bubbles = (FramesTextBubbleEditor) w.getInspector().getEditorInspectorSheet()
						.getEditors(FramesTextBubbleEditor.class)[0];
				AbstractButton box = (AbstractButton) bubbles.getComponents()[0][0];
				// The box must be part of the window's inspector, so the click is one a user could
				// make.
				assertTrue(SwingUtilities.isDescendingFrom(box, w.getInspector()));
				box.doClick();
			}
		});
		// The bubble replaces the box: the canvas still has one child, a group whose first child
		// is a shape and whose second holds the words.
		assertEquals(1, canvas.getChildCount());
		VisualGroup bubble = (VisualGroup) canvas.getChildAt(0);
		assertTrue(TextBubbleEditor.isTextBubble(bubble));
		assertEquals(2, bubble.getChildCount());
		assertTrue(bubble.getChildAt(0) instanceof VisualShape);
		assertEquals(words, ((VisualTextBox) bubble.getChildAt(1)).getText());

		edit(new Runnable() {
			public void run() {
				w.actions.makeMenuItem(w.actions.undo, false).doClick();
			}
		});
		// After undo, the canvas has a single child again and it shows the same words.
		assertEquals(1, canvas.getChildCount());
		assertEquals(words, ((VisualTextBox) canvas.getChildAt(0)).getText());
	}
}
