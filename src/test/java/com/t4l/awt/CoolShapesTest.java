package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualShape;
import com.t4l.wb.WebBlenderFrame;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CoolShapesTest {

	@BeforeClass
	public static void preferences() {
		PreferenceManager.initialize("CoolShapesTest.pref", "sysclock.cfg");
	}

	/**
	 * The web-site program adds its snippets to the shape palette: circle, triangle and square
	 * lead, the rest follow by name, and a name read twice is listed once.
	 */
	@Test
	public void thePaletteListsEachShapeOnceWithTheBasicShapesFirst() {
		String[] names = {"star", "circle", "square", "triangle", "cross", "diamond", "roundedRect", "circle"};
		URL[] urls = new URL[names.length];
		for (int i = 0; i < names.length; i++)
			urls[i] = WebBlenderFrame.class.getResource("resources/" + names[i] + ".snippet");
		CoolShapes palette = new CoolShapes();
		palette.add(urls);

		VisualShape[] shapes = palette.getVisualShapes();
		List listed = new ArrayList();
		for (int i = 0; i < shapes.length; i++) {
			listed.add(shapes[i].getName());
			assertEquals(Boolean.TRUE, shapes[i].getTransientValue(CoolShapes.IS_COOL_SHAPE));
			assertNotNull(shapes[i].getName(), shapes[i].getStroke());
			assertTrue(shapes[i].getName(), shapes[i].getBounds().getWidth() > 0);
		}
		assertEquals(Arrays.asList(new String[] {"circle", "triangle", "square"}), listed.subList(0, 3));
		List rest = new ArrayList(listed.subList(3, listed.size()));
		Collections.sort(rest, String.CASE_INSENSITIVE_ORDER);
		assertEquals(rest, listed.subList(3, listed.size()));
		for (int i = 0; i < names.length; i++)
			assertTrue(names[i], listed.contains(names[i]) && listed.indexOf(names[i]) == listed.lastIndexOf(names[i]));
	}
}
