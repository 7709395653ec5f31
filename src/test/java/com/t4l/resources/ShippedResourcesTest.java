package com.t4l.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.editor.TextBubbleEditor;
import com.t4l.frames.Frames;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.themes.ThemeReader;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShippedResourcesTest {

	@BeforeClass
	public static void preferences() {
		PreferenceManager.initialize("ShippedResourcesTest.pref", "sysclock.cfg");
	}

	private static XMLTag read(URL url, java.util.Hashtable[] resources) throws Exception {
		XMLZipReader reader = new XMLZipReader(url, -1L, null, new String[] {"preview.png"}, null);
		reader.read();
		resources[0] = reader.resourceMap;
		return reader.getMainTag();
	}

	@Test
	public void splashImageNamedByTheMessagesShips() {
		assertNotNull(Frames.class.getResource("resources/" + Strings.Get("APPLICATION_SPLASH_IMAGE")));
		assertEquals("Size: 640 x 480", Strings.Get("sizeLabelCombined", "640", "480"));
	}

	@Test
	public void shapeSnippetsReadAsStrokedShapes() throws Exception {
		String[] names = {"circle", "square", "triangle", "star", "cross", "diamond", "roundedRect"};
		for (int i = 0; i < names.length; i++) {
			java.util.Hashtable[] res = new java.util.Hashtable[1];
			XMLTag doc = read(WebBlenderFrame.class.getResource("resources/" + names[i] + ".snippet"), res).getTag("document");
			VisualShape shape = (VisualShape) VisualMember.createVisualMember(doc, res[0], null);
			assertNotNull(names[i], shape.getStroke());
			assertTrue(names[i], shape.getBounds().getWidth() > 0);
		}
	}

	@Test
	public void bubbleButtonsArePreviewedGroupsOfAShapeAndTextAsTheTextBubbleEditorTakesThem() throws Exception {
		String[] names = {"square", "circle", "cloud"};
		for (int i = 0; i < names.length; i++) {
			URL url = com.t4l.Tech4Learning.class.getResource("resources/bubbles/" + names[i] + ".button");
			assertNotNull(names[i], ImageUtilities.getPreviewImage(url));
			VisualMember[] m = VisualMember.createVisualMember(url, null);
			VisualGroup bubble = (VisualGroup) m[0].cloneNode();
			assertTrue(names[i], TextBubbleEditor.getShape(bubble) instanceof VisualShape);
			assertNotNull(names[i], TextBubbleEditor.getTextBox(bubble));
		}
	}

	@Test
	public void themesAndLooksRead() throws Exception {
		java.util.Hashtable[] res = new java.util.Hashtable[1];
		XMLTag doc = read(ThemeReader.class.getResource("/com/t4l/slideshow/resources/default_theme.wbx"), res);
		boolean[] hits = ThemeReader.checkThemeValidity(new VisualCanvasGroup(doc, res[0], null, true, null, null));
		assertTrue(hits[1] && hits[2]);
		assertNotNull(new Look(Look.class.getResource("resources/look_18.xml")).getEffect());
	}
}
