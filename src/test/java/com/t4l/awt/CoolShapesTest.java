/*
 * Checks how CoolShapes builds its palette from snippet files. When loaded from URLs, circle,
 * triangle and square lead, the rest follow sorted by name, and duplicates are dropped. When
 * loaded from a watched folder, a file whose modification time changes is still listed after
 * updateFiles. Preferences are set up once for the class, and each test gets a fresh
 * TemporaryFolder.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualShape;
import com.t4l.wb.WebBlenderFrame;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoolShapesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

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
		// circle appears twice so the last loop can check that a name read twice is listed once;
		// basic and other shapes are mixed out of order on purpose.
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
			// Every listed shape must carry the IS_COOL_SHAPE transient flag set to TRUE, have a
			// stroke and have a nonzero width.
			assertEquals(Boolean.TRUE, shapes[i].getTransientValue(CoolShapes.IS_COOL_SHAPE));
			assertNotNull(shapes[i].getName(), shapes[i].getStroke());
			assertTrue(shapes[i].getName(), shapes[i].getBounds().getWidth() > 0);
		}
		assertEquals(Arrays.asList(new String[] {"circle", "triangle", "square"}), listed.subList(0, 3));
		List rest = new ArrayList(listed.subList(3, listed.size()));
		// A copy of everything after the first three is sorted case-insensitively; comparing it
		// with the original shows the palette already held them in that order.
		Collections.sort(rest, String.CASE_INSENSITIVE_ORDER);
		assertEquals(rest, listed.subList(3, listed.size()));
		// Each requested name must be listed, and indexOf equals lastIndexOf only when the name
		// appears exactly once.
		for (int i = 0; i < names.length; i++)
			assertTrue(names[i], listed.contains(names[i]) && listed.indexOf(names[i]) == listed.lastIndexOf(names[i]));
	}

	/** A shape file in the watched folder that is saved again stays on the palette. */
	@Test
	public void aShapeFileSavedAgainStaysOnThePalette() throws Exception {
		File dir = folder.newFolder("Cool Shapes");
		File star = new File(dir, "star.snippet");
		InputStream in = WebBlenderFrame.class.getResourceAsStream("resources/star.snippet");
		Files.copy(in, star.toPath());
		in.close();
		CoolShapes palette = new CoolShapes();
		palette.sourceFiles.add(dir);
		assertTrue(names(palette).contains("star"));

		// Moving the file's time back 10 seconds stands for a new save, since the contents stay
		// the same; after updateFiles the star must still be listed.
		star.setLastModified(star.lastModified() - 10000);
		palette.updateFiles();
		assertTrue(names(palette).contains("star"));
	}

	/**
	 * Returns the palette's shape names in palette order, for membership checks.
	 */
	static List names(CoolShapes palette) {
		VisualShape[] shapes = palette.getVisualShapes();
		List names = new ArrayList();
		for (int i = 0; i < shapes.length; i++)
			names.add(shapes[i].getName());
		return names;
	}
}
