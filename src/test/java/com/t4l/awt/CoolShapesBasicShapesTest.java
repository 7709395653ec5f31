package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualShape;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoolShapesBasicShapesTest {

	@BeforeClass
	public static void preferences() {
		PreferenceManager.initialize("CoolShapesBasicShapesTest.pref", "sysclock.cfg");
	}

	/** The shapes both programs load of their own lead with a circle, a triangle and a square. */
	@Test
	public void theShapeListStartsWithCircleTriangleAndSquare() {
		VisualShape[] shapes = new CoolShapes().getVisualShapes();
		String[] names = {"circle", "triangle", "square"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], shapes[i].getName());
			assertTrue(names[i], shapes[i].getBounds().getWidth() > 90 && shapes[i].isStrokeActive());
		}
	}
}
