package com.t4l.wb;

import static org.junit.Assert.assertTrue;

import com.t4l.awt.CoolShapes;
import com.t4l.visual.swing.VisualMemberThumbnails;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The web-site program's Add shape list shows what the global shape list holds, also after it is built. */
public class WBShapePopupTest {
	static WebBlenderFrame frame;

	@Test
	public void aShapeAddedToTheGlobalListShowsInTheAddShapeList() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new WebBlenderFrame();
			}
		});
		System.gc();
		File kite = File.createTempFile("kite", ".snippet");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kite));
		zip.putNextEntry(new ZipEntry("main.xml"));
		zip.write(("<document internal_version=\"0.2\"><type>shape</type><key>shape</key>"
				+ "<shape>m 25.0 0.0 l 50.0 30.0 l 25.0 90.0 l 0.0 30.0 z</shape><key>name</key><string>\"kite\"</string></document>").getBytes());
		zip.close();
		CoolShapes.global.add(new File[] { kite });
		try {
			VisualMemberThumbnails thumbs = (VisualMemberThumbnails) frame.extraShapesPopup.getComponent(0);
			Vector names = new Vector();
			for (int i = 0; i == names.size(); i++) {
				thumbs.dispatchEvent(new MouseEvent(thumbs, MouseEvent.MOUSE_PRESSED, 0, 0, i % 7 * 35 + 17, i / 7 * 35 + 17, 1, false, MouseEvent.BUTTON1));
				if (thumbs.getSelectedMember() != null) names.add(thumbs.getSelectedMember().getName());
			}
			assertTrue(names.toString(), names.contains("kite"));
		} finally {
			CoolShapes.global.remove(new File[] { kite });
			kite.delete();
		}
	}
}
