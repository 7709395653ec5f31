/*
 * Drives a TileLocationBrowserUI installed on a LocationBrowser against real temporary folders.
 * The shared browse helper installs the UI on the event thread, points the LocationHistory at the
 * folder and polls the UI's JList until the listing arrives. Each test then acts on that list. The
 * first test checks that selecting a tile reaches the IOSelectionModel and that LoadPathThread
 * builds the current location's path. The second checks that a double-click on empty space leaves
 * the history where it was.
 */
package com.obberex.plaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.GraphicCache;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.IOSelectionModel;
import com.obberex.swing.io.LocationBrowser;
import com.obberex.swing.io.LocationHistory;
import com.t4l.util.WatchableVector;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TileLocationBrowserUITest {

	@Test
	public void tilesFollowTheBrowserAndSelectLocations() throws Exception {
		File dir = Files.createTempDirectory("tiles").toFile();
		new File(dir, "a.txt").createNewFile();
		new File(dir, "b.txt").createNewFile();
		LocationHistory history = new LocationHistory();
		IOSelectionModel selection = new IOSelectionModel(false);
		// Blocks until both files show as tiles, or until about 2 s pass.
		final JList list = browse(dir, history, selection, 2);
		assertEquals(2, list.getModel().getSize());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The selection is made on the event thread, as Swing expects. The test does not
				// fix which file sits at index 1, so only the suffix is checked below.
				list.setSelectedIndex(1);
			}
		});
		assertEquals(1, selection.getSelection().length);
		assertTrue(selection.getSelection()[0].getName().endsWith(".txt"));

		// the path of a location runs from it up to the root
		WatchableVector path = new WatchableVector();
		Thread thread = new LocationPaneUI.LoadPathThread(history.getLocation(), path);
		thread.start();
		// The thread fills the vector on its own, so joining it is what makes the vector complete
		// before it is read.
		thread.join();
		assertEquals(dir.getName(), ((IOLocation) path.get(0)).getName());
		// Index 0 holds the browsed folder, and the last element has no parent, so the path ends
		// at a root of the file system.
		assertEquals(null, ((IOLocation) path.get(path.size() - 1)).getParent());
	}

	@Test
	public void aDoubleClickPastTheLastTileOpensNothing() throws Exception {
		File dir = Files.createTempDirectory("tiles").toFile();
		// A single folder gives a single tile, so most of a 400 x 300 list is empty.
		new File(dir, "folder").mkdir();
		LocationHistory history = new LocationHistory();
		final JList list = browse(dir, history, new IOSelectionModel(false), 1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				list.setSize(400, 300);
				// This is a double-click (click count 2, no modifiers) at (300, 200), a point the
				// single tile does not cover. Opening the folder would have appended it to the
				// history.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 300, 200, 2, false));
			}
		});
		// The history still holds the temporary folder, so nothing was opened.
		assertEquals(dir.getName(), history.getLocation().getName());
	}

	/** Shows dir in a tile browser and waits until its list holds the given number of tiles. */
	private static JList browse(File dir, LocationHistory history, IOSelectionModel selection, int tiles) throws Exception {
		final LocationBrowser browser = new LocationBrowser(history, selection, new GraphicCache());
		final TileLocationBrowserUI ui = new TileLocationBrowserUI(browser);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The UI is installed on the event thread before the history changes, so it is in
				// place when the folder is appended below.
				browser.setUI(ui);
			}
		});
		history.append(new FileLocation(dir));
		JList list = ui.getList();
		// The loop runs at most 100 rounds of 20 ms, about 2 s. The empty invokeAndWait in each
		// round lets model updates queued on the event thread run before the size is read again.
		for(int a = 0; a < 100 && list.getModel().getSize() < tiles; a++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		}
		// The list is returned even if fewer tiles arrived; the caller's assertions then fail.
		return list;
	}
}
