/*
 * Saves one animation window to two temporary files in turn and checks that the recent-documents
 * menu found in its menu bar lists both names, the later save first. The shared recent list is
 * cleared before the window is built, so names from earlier runs can't be counted.
 */
package com.t4l.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.frames.FRWindow;
import com.t4l.job.JobManager;

import java.awt.Component;
import java.io.File;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The animation window's Open recent menu, as saving fills it. */
public class RecentDocumentMenuTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		// Class.forName runs Frames' static set-up before any window is built.
		Class.forName("com.t4l.frames.Frames");
	}

	/**
	 * Written on the event thread inside invokeAndWait and read afterwards by the test thread.
	 */
	static FRWindow window;

	/**
	 * Searches depth first through nested submenus and returns the first RecentDocumentMenu at any
	 * depth, or null when there is none.
	 */
	static RecentDocumentMenu findMenu(JMenu menu) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			Component c = menu.getItem(i);
			// getItem gives null for a separator, and instanceof is false on null, so separators
			// are passed over.
			if (c instanceof RecentDocumentMenu) return (RecentDocumentMenu) c;
			RecentDocumentMenu found = c instanceof JMenu ? findMenu((JMenu) c) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test(timeout = 60000)
	public void savedAnimationsAreListedNewestFirst() throws Exception {
		RecentDocumentList.get().clearRecentFiles();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window = new FRWindow();
			}
		});
		while (JobManager.background.isActive()) Thread.sleep(20);
		// Both save targets are made before either save, each with a distinct generated name.
		File first = File.createTempFile("first", ".frv");
		File second = File.createTempFile("second", ".frv");
		window.getDocumentEditor().setSavedFile(first);
		assertTrue(window.getDocumentEditor().save());
		// The pause puts the second save later in time than the first; the order checked below is
		// newest first.
		Thread.sleep(20);
		window.getDocumentEditor().setSavedFile(second);
		assertTrue(window.getDocumentEditor().save());

		RecentDocumentMenu recent = null;
		// The search stops at the first top-level menu that holds the recent menu; if none does,
		// recent stays null and the test fails on a NullPointerException.
		for (int i = 0; recent == null && i < window.getJMenuBar().getMenuCount(); i++) {
			recent = findMenu(window.getJMenuBar().getMenu(i));
		}
		Vector shown = new Vector();
		for (int i = 0; i < recent.getItemCount(); i++) {
			JMenuItem item = recent.getItem(i);
			// Only visible items whose class is declared inside RecentDocumentMenu count, so other
			// items in the same menu aren't taken for documents.
			if (item != null && item.isVisible() && item.getClass().getEnclosingClass() == RecentDocumentMenu.class) {
				shown.add(item.getText());
			}
		}
		assertEquals(2, shown.size());
		assertEquals(second.getName(), shown.get(0));
		assertEquals(first.getName(), shown.get(1));
	}
}
