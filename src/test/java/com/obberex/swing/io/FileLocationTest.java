/*
 * Checks FileLocation against a real temporary folder, and checks the step-back list kept by
 * LocationHistory. The first test lists a folder's children, tells files from folders with
 * contains, renames a child on disk and reads its tree path. The second counts change events as
 * locations are appended and stepped back through.
 */
package com.obberex.swing.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obberex.util.WatchableVector;
import com.t4l.Cancellable;

import java.io.File;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.event.ChangeListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLocationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aFolderListsItsChildrenAndTellsFilesFromFolders() throws Exception {
		File dir = folder.newFolder("site");
		new File(dir, "index.html").createNewFile();
		new File(dir, "images").mkdir();
		FileLocation loc = new FileLocation(dir);

		WatchableVector children = new WatchableVector();
		// any Cancellable will do, not only a BasicCancellable
		final Vector listeners = new Vector();
		// The stub never cancels and only records listeners. The check below therefore shows that
		// any cancel listener the listing added was removed before it returned.
		loc.listChildren(children, new Cancellable() {
			public void cancel() {}
			public boolean isCancelled() { return false; }
			public void addCancelListener(ChangeListener l) { listeners.add(l); }
			public void removeCancelListener(ChangeListener l) { listeners.remove(l); }
		});
		// The names go into a set, so the order of the listing does not matter.
		HashSet names = new HashSet();
		for (int a = 0; a < children.size(); a++)
			names.add(((IOLocation) children.get(a)).getName());
		assertEquals(2, names.size());
		assertTrue(names.contains("index.html") && names.contains("images"));
		assertEquals(0, listeners.size());

		// contains gives 1 for a file, 0 for a folder and -1 for a name that is not present.
		assertEquals(1, loc.contains("index.html"));
		assertEquals(0, loc.contains("images"));
		assertEquals(-1, loc.contains("missing.html"));

		// setName renames the file on disk and returns a location for the new file. The old name
		// then disappears from the folder.
		IOLocation renamed = loc.getChild("index.html").setName("home.html");
		assertEquals(new File(dir, "home.html"), ((FileLocation) renamed).getFile());
		assertEquals(-1, loc.contains("index.html"));
		// The path elements equal the plain name strings and end with the file and then its
		// folder.
		Object[] path = renamed.getTreePath(true).getPath();
		assertEquals("home.html", path[path.length - 1]);
		assertEquals("site", path[path.length - 2]);
	}

	@Test
	public void theHistoryStepsBackAndDropsWhatLayAheadOnANewStep() {
		LocationHistory history = new LocationHistory();
		final int[] changes = new int[1];
		history.addChangeListener(new ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				changes[0]++;
			}
		});
		FileLocation a = new FileLocation(new File("a"));
		FileLocation b = new FileLocation(new File("b"));
		FileLocation c = new FileLocation(new File("c"));
		history.append(a);
		history.append(b);
		// A location equal to the current one (the same file) is not added, so the count stays at
		// 2 after three appends.
		history.append(new FileLocation(new File("b")));
		assertEquals(2, changes[0]);
		assertEquals(a, history.back());
		// Appending after a step back drops b, so the list becomes a, c, and the next back returns
		// a again.
		history.append(c);
		assertEquals(c, history.getLocation());
		assertEquals(a, history.back());
		assertEquals(null, history.back());
		// There are five changes: two appends, a back, the append of c, and a back. The final
		// back, which returns null at the start, fires none.
		assertEquals(5, changes[0]);
	}
}
