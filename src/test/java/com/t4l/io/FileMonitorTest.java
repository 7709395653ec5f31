/*
 * Checks that a FileMonitor tells its FileListener about the files of a watched folder. Adding the
 * folder to sourceFiles reports the folder and its file, and updateFiles reports files created and
 * deleted since then. An empty anonymous subclass is enough to make a monitor.
 */
package com.t4l.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMonitorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listenersHearOfTheFilesOfAWatchedFolderAsTheyComeAndGo() throws Exception {
		File dir = folder.newFolder("shapes");
		File a = new File(dir, "a.shape");
		a.createNewFile();
		final Vector added = new Vector();
		final Vector removed = new Vector();
		FileMonitor monitor = new FileMonitor() {};
		monitor.addFileListener(new FileListener() {
			public void filesAdded(File[] files) {
				added.addAll(Arrays.asList(files));
			}

			public void filesRemoved(File[] files) {
				removed.addAll(Arrays.asList(files));
			}

			public void filesModified(File[] files) {
			}
		});
		// Adding to sourceFiles reports at once, without updateFiles, and the folder itself is
		// among the added files.
		monitor.sourceFiles.add(dir);
		assertEquals(new HashSet(Arrays.asList(new File[] {dir, a})), new HashSet(added));

		added.clear();
		File b = new File(dir, "b.shape");
		b.createNewFile();
		a.delete();
		monitor.updateFiles();
		assertEquals(Arrays.asList(new File[] {b}), added);
		assertEquals(Arrays.asList(new File[] {a}), removed);
	}
}
