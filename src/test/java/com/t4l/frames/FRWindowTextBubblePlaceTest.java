/*
 * Adds a text box to a new frame, puts it in a bubble with the bubble box, then picks the third
 * bubble button. The circle bubble must then hold the box's original text and bounds. Each press
 * reselects the canvas's first child, which after the first press is the bubble.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import com.t4l.editor.TextBubbleEditor;
import com.t4l.frames.editor.FramesTextBubbleEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Container;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A text box put in a bubble, then in a round bubble, keeps its place, its size and its text. */
public class FRWindowTextBubblePlaceTest {
	static FRWindow w;
	static FramesTextBubbleEditor bubbles;

	/**
	 * Runs r on the event thread, waits until the action manager has no pending actions, then runs
	 * an empty step so that events those actions posted are handled.
	 */
	static void edit(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		while (w.actionManager.getPendingActionCount() > 0) Thread.sleep(20);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * A negative button presses the bubble box at [0][0]; any other value presses that child of
	 * the first panel in the control at [0][1].
	 */
	static void press(final int button) throws Exception {
		edit(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { w.getCanvas().getChildAt(0) });
				Container controls = (Container) bubbles.getComponents()[0][1];
				((AbstractButton) (button < 0 ? bubbles.getComponents()[0][0] : ((Container) controls.getComponent(0)).getComponent(button))).doClick();
			}
		});
	}

	@Test(timeout = 60000)
	public void theBubblesTextTakesTheTextBoxsPlace() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		edit(new Runnable() {
			public void run() {
				w = new FRWindow();
				w.addFrame((VisualCanvas) null);
				bubbles = (FramesTextBubbleEditor) w.getInspector().getEditorInspectorSheet().getEditors(FramesTextBubbleEditor.class)[0];
			}
		});
		edit(new Runnable() {
			public void run() {
				w.actions.makeMenuItem(w.actions.addText, false).doClick();
			}
		});
		VisualTextBox text = (VisualTextBox) w.getCanvas().getChildAt(0);
		// The place and the text are kept from before any bubble, for the checks at the end.
		Rectangle2D place = text.getBounds();
		String words = text.getText();
		press(-1);
		press(2);
		VisualMember bubble = (VisualMember) w.getCanvas().getChildAt(0);
		// The bubble stores the circle resource's URL under the bubble key.
		assertEquals(TextBubbleEditor.class.getResource("/com/t4l/resources/bubbles/circle.button"), bubble.getValue(TextBubbleEditor.TEXT_BUBBLE_KEY));
		VisualTextBox inBubble = TextBubbleEditor.getTextBox(bubble);
		assertEquals(words, inBubble.getText());
		// Rectangle2D.equals compares the coordinates and sizes.
		assertEquals(place, inBubble.getBounds());
	}
}
