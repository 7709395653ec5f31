/*
 * Adds a text box with the Add text action, selects it, turns on its shadow with the shadow
 * editor's first control, then rotates it clockwise with the rotation editor. Each time it paints
 * the canvas offscreen and measures the bounds of the ink. The box must be wider than tall before
 * the turn and taller than wide after it.
 */
package com.t4l.frames;

import static org.junit.Assert.assertTrue;

import com.t4l.editor.gui.BasicShadowEditor;
import com.t4l.frames.editor.FRRotatableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A text box with a shadow is drawn at its new angle as soon as it is rotated. */
public class FRWindowShadowRotateTest {
	static FRWindow w;

	static void edit(Runnable r) throws Exception {
		FRWindowDocumentTest.edit(w, r);
	}

	/** The bounds of what the frame draws over its background. */
	static Rectangle ink(VisualCanvas canvas) {
		// Anything the canvas draws outside 800x600 is cut off and does not count.
		BufferedImage bi = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		canvas.paint(bi);
		Rectangle r = null;
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				// Pixel (0, 0) is taken as the background, so any pixel of that same colour is
				// skipped even where it lies inside the drawing.
				if (bi.getRGB(x, y) == bi.getRGB(0, 0)) continue;
				// The first ink at (10, 5) gives a 1x1 rectangle; add(30, 8) then grows it to x
				// 10, y 5, width 20, height 3.
				if (r == null) r = new Rectangle(x, y, 1, 1);
				else r.add(x, y);
			}
		}
		// Null when nothing was drawn, and the width check then fails with a NullPointerException.
		return r;
	}

	@Test(timeout = 60000)
	public void aShadowedTextBoxTurnsWithItsRotation() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		w = FRWindowDocumentTest.newWindow();
		edit(new Runnable() {
			public void run() {
				w.actions.makeMenuItem(w.actions.addText, false).doClick();
			}
		});
		final VisualCanvas canvas = w.getCanvas();
		edit(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { canvas.getChildAt(0) });
			}
		});
		edit(new Runnable() {
			public void run() {
				// The first shadow editor's control at [0][0] is the button that turns the shadow
				// on.
				BasicShadowEditor shadow = (BasicShadowEditor) w.getInspector().getEditorInspectorSheet().getEditors(BasicShadowEditor.class)[0];
				((AbstractButton) shadow.getComponents()[0][0]).doClick();
			}
		});
		Rectangle before = ink(canvas);
		// The bounds are the failure message, so a failed check shows the measured size.
		assertTrue(before.toString(), before.width > before.height);
		edit(new Runnable() {
			public void run() {
				((FRRotatableEditor) w.getInspector().getEditorInspectorSheet().getEditors(FRRotatableEditor.class)[0]).rotateClockwise();
			}
		});
		Rectangle after = ink(canvas);
		assertTrue(after.toString(), after.height > after.width);
	}
}
