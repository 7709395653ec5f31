/*
 * Checks that changing the wave amplitude of an arrowed line puts a WaveStroke inside the
 * ArrowStroke instead of replacing it. It also checks that undo brings back the plain inner
 * stroke.
 */
package com.t4l.awt.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.ArrowStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImageTest;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.geom.Line2D;

import org.junit.BeforeClass;
import org.junit.Test;

public class SetStrokeActionTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		VisualImageTest.startFrames();
	}

	/** An arrow line keeps its arrow when its line turns into a wave, and undo brings the plain line back. */
	@Test
	public void anArrowLineTakesAWaveInsideItsArrow() throws Exception {
		VisualShape arrow = new VisualShape(new Line2D.Double(0, 50, 50, 0));
		arrow.setStroke(new ArrowStroke(10, ArrowStroke.ARROW_END));
		SetStrokeAction action = new SetStrokeAction(new SimpleDocumentEditor(), new DocumentNode[] { arrow }, 6f,
				SetStrokeAction.TYPE_CHANGE_WAVE_AMPLITUDE, null);
		action.doAction();
		// The outer stroke must still be an ArrowStroke after the action, or this cast throws.
		ArrowStroke stroke = (ArrowStroke) arrow.getStroke();
		assertEquals(6, ((WaveStroke) stroke.getInnerStroke()).getWaveAmplitude(), 0);
		action.undoAction();
		// After undo the inner stroke is a BasicStroke again, while the outer one is still an
		// ArrowStroke.
		assertTrue(((ArrowStroke) arrow.getStroke()).getInnerStroke() instanceof BasicStroke);
	}
}
