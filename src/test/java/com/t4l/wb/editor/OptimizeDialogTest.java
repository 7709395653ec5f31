/*
 * Builds a 200 by 150 white canvas holding a red ellipse and opens OptimizeDialog on that shape.
 * It then checks that the size label shows the dialog's own describeSize text for the byte length
 * that PngImageToolkit.exportPNG gives for the dialog's image bi.
 */
package com.t4l.wb.editor;

import static org.junit.Assert.assertEquals;

import com.t4l.image.PngImageToolkit;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.geom.Ellipse2D;

import org.junit.Test;

public class OptimizeDialogTest {

	/** Optimize for web opens on the selection as a PNG and shows the size that PNG takes. */
	@Test
	public void showsTheSizeOfThePngItWouldSave() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 150);
		VisualShape shape = new VisualShape(new Ellipse2D.Float(10, 10, 120, 80));
		shape.setFill(Color.red);
		canvas.add(shape, false);

		OptimizeDialog dialog = new OptimizeDialog(null, new VisualMember[] { shape }, null);
		long png = PngImageToolkit.exportPNG(dialog.bi).length;
		assertEquals("File Size: " + dialog.describeSize(png), dialog.sizeLabel.getText());
		// Disposing the dialog releases its window resources.
		dialog.dispose();
	}
}
