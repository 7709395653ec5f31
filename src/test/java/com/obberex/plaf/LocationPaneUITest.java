/*
 * Checks the open dialog built from T4LOpenLocationPane with NovelOpenPaneUI: where it starts,
 * which files it accepts, how its buttons and an inserted panel behave, and that its history
 * refuses a restricted folder.
 */
package com.obberex.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.LocationHistory;
import com.t4l.SystemConfiguration;
import com.t4l.io.novel.NovelOpenPaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.T4LOpenLocationPane;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocationPaneUITest {

	@BeforeClass
	public static void preferences() {
		// Runs once before the tests, so PreferenceManager.roaming is ready when a test writes to
		// it.
		PreferenceManager.initialize("LocationPaneUITest.pref", "sysclock.cfg");
	}

	/** The web-site program's open dialog, as it builds it: a pane for its project files with this UI. */
	static T4LOpenLocationPane openPane() {
		T4LOpenLocationPane pane = new T4LOpenLocationPane(new String[] { "wbx", "wbt" }, false);
		pane.setUI(new NovelOpenPaneUI(pane));
		return pane;
	}

	@Test
	public void opensInMyDocumentsAndItsButtonsLeaveTheirResult() {
		T4LOpenLocationPane pane = openPane();
		NovelOpenPaneUI ui = (NovelOpenPaneUI) pane.getLocationPaneUI();
		FileLocation shown = (FileLocation) pane.getLocationHistory().getLocation();
		assertEquals(new File(SystemConfiguration.mydocuments).getAbsoluteFile(), shown.getFile().getAbsoluteFile());
		// Only the extensions given to the pane pass: a .wbx is accepted, a .txt is not.
		assertTrue(pane.accepts(new FileLocation(new File(shown.getFile(), "site.wbx"))));
		assertFalse(pane.accepts(new FileLocation(new File(shown.getFile(), "notes.txt"))));

		// a panel shown in place of the browser keeps the dialog from opening anything
		ui.showPanel(new JPanel());
		assertFalse(ui.commitButton.isEnabled());
		ui.showPanel(null);
		assertTrue(ui.commitButton.isEnabled());
		ui.commitButton.doClick();
		// Each button leaves its result as a client property under RESULT_KEY, replacing the one
		// before.
		assertEquals(LocationPaneUI.RESULT_COMMIT, pane.getClientProperty(LocationPaneUI.RESULT_KEY));
		ui.cancelButton.doClick();
		assertEquals(LocationPaneUI.RESULT_CANCEL, pane.getClientProperty(LocationPaneUI.RESULT_KEY));
	}

	@Test
	public void aRestrictedFolderCannotBeBrowsed() throws Exception {
		File allowed = Files.createTempDirectory("allowed").toFile();
		File restricted = Files.createTempDirectory("restricted").toFile();
		// The restricted list is set before the pane is built.
		PreferenceManager.roaming.setString(NovelOpenPaneUI.RESTRICTED_DIRECTORIES_KEY, restricted.getPath());
		try {
			LocationHistory history = openPane().getLocationHistory();
			history.append(new FileLocation(allowed));
			history.append(new FileLocation(new File(restricted, "inside")));
			// Appending the location inside the restricted folder leaves the current location at
			// the allowed one.
			assertEquals(allowed, ((FileLocation) history.getLocation()).getFile());
		} finally {
			// Cleared in finally so the restriction does not carry into other tests sharing these
			// preferences.
			PreferenceManager.roaming.setString(NovelOpenPaneUI.RESTRICTED_DIRECTORIES_KEY, null);
		}
	}
}
