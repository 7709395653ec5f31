/*
 * Adds two frames and two groups to a new window and walks the whole document tree for the names
 * of its frames and groups. It checks that the names read "Untitled 2", "Untitled group" and
 * "Untitled group 2".
 */
package com.t4l.frames;

import static org.junit.Assert.assertTrue;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The names the window gives new frames and groups read as names, not as the keys of their text. */
public class FRNewFrameNamesTest {

	/**
	 * Depth first over every child, so frames and groups nested inside groups are collected too.
	 */
	static void names(DocumentNode n, List names) {
		for (int i = 0; i < n.getChildCount(); i++) {
			DocumentNode c = n.getChildAt(i);
			if (c instanceof VisualCanvas || c instanceof VisualCanvasGroup) names.add(c.getName());
			names(c, names);
		}
	}

	@Test(timeout = 60000)
	public void newFramesAndGroupsAreNamedUntitledAndNumbered() throws Exception {
		FRWindowDocumentTest.startFrames();
		final FRWindow w = FRWindowDocumentTest.newWindow();
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				w.addFrame((VisualCanvas) null);
				w.addFrame((VisualCanvas) null);
				w.addGroup(null);
				w.addGroup(null);
			}
		});
		List names = new Vector();
		names(w.visualRoot, names);
		// On failure, the message shows the full list of names that were found.
		assertTrue(names.toString(), names.contains("Untitled 2") && names.contains("Untitled group") && names.contains("Untitled group 2"));
	}
}
