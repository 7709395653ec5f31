/*
 * Checks when FileLogger writes its file. With append off and a frequency of 2, the old content is
 * replaced at the first save, which comes on the second print, and saveLog forces a write. With
 * append on, the old content stays, and lowering the frequency to 1 saves what was pending.
 */
package com.t4l.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void aNewLogReplacesTheOldOneAtItsFirstSaveAndThenAppends() throws Exception {
		File log = folder.newFile("temp.log");
		FileOutputStream out = new FileOutputStream(log);
		out.write("old entry\n".getBytes());
		out.close();

		FileLogger logger = new FileLogger(log, false, 2);
		logger.print("a");
		// the old entry is still there until the logger saves
		assertEquals("old entry\n", read(log));
		logger.print("b");
		assertEquals("ab", read(log));
		logger.print("c");
		logger.saveLog();
		assertEquals("abc", read(log));
	}

	@Test
	public void anAppendingLogKeepsTheOldEntriesAndSavesOnlyAtItsFrequency() throws Exception {
		File log = folder.newFile("session.log");
		FileOutputStream out = new FileOutputStream(log);
		out.write("old;".getBytes());
		out.close();

		// Integer.MAX_VALUE keeps the prints from reaching the frequency, so nothing is saved
		// until the frequency changes.
		FileLogger logger = new FileLogger(log, true, Integer.MAX_VALUE);
		logger.print("x;");
		logger.print("y;");
		assertEquals("old;", read(log));
		logger.setLoggingFrequency(1);
		assertEquals("old;x;y;", read(log));
		// a log whose file was moved away starts a new file at the same path
		log.delete();
		logger.print("z;");
		assertEquals("z;", read(log));
	}
}
