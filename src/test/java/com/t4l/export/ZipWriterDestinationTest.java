/*
 * Writes a folder and two files through a ZipWriterDestination around a file location, then reads
 * the archive back with java.util.zip. It checks that each file sits under its path and that the
 * destination offers no reader or index URL.
 */
package com.t4l.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obberex.swing.io.FileLocation;

import java.io.File;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ZipWriterDestinationTest {

	@Test
	public void aSiteWrittenToAZipFileHoldsEachFileUnderItsPath() throws Exception {
		File zip = File.createTempFile("site", ".zip");
		zip.deleteOnExit();
		FolderWriterDestination dest = new ZipWriterDestination(new LocationFileWriterDestination(new FileLocation(zip)));
		dest.open();
		// The archive ends with two entries, so making the folder adds no entry of its own.
		dest.mkdir("images");
		OutputStream out = dest.getOutputStream("index.html");
		out.write("<html></html>".getBytes("UTF-8"));
		out.close();
		out = dest.getOutputStream("images/logo.png");
		out.write(new byte[] {1, 2, 3});
		out.close();
		// what went into the archive can't be read back, so a re-export rewrites every file
		assertNull(dest.getReader("resources/site_files.map"));
		assertNull(dest.getIndexURL());
		dest.close();

		ZipFile read = new ZipFile(zip);
		assertEquals(2, read.size());
		// With the \A delimiter, Scanner returns the whole stream as one token.
		assertEquals("<html></html>", new Scanner(read.getInputStream(read.getEntry("index.html")), "UTF-8").useDelimiter("\\A").next());
		// The entry's stored size is the three bytes written.
		assertEquals(3, read.getEntry("images/logo.png").getSize());
		read.close();
	}
}
