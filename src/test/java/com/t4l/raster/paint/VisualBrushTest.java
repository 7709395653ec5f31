package com.t4l.raster.paint;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A brush of the table keeps the spacing it was made with.
 */
public class VisualBrushTest {
	double spacing;

	@Test
	public void theRoundBrushSpacesItsDabsByItsOwnSpacing() throws Exception {
		// the table is loaded on the event thread
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				spacing = ((AbstractBrush) Brushes.getBrushes().get(Brushes.DEFAULT_BRUSH)).calculateSpacing();
			}
		});
		assertEquals(0.1, spacing, 0);
	}
}
