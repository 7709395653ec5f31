package com.t4l.doc;

import java.io.File;

/**
 * A recent document and the time it was last opened.
 */
class FileEntry {
	File file;
	long date;

	FileEntry(File file, long date) {
		this.file = file;
		this.date = date;
	}
}
