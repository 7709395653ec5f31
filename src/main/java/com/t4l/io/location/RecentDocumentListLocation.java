/*
 * Presents one recent-document list as a read-only virtual folder: listing wraps each file the
 * list returns in a FileLocation, and getChild searches the same list by file name.
 */
package com.t4l.io.location;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.obberex.util.WatchableVector;
import com.t4l.doc.RecentDocumentList;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A folder holding the documents opened most recently.
 */
public class RecentDocumentListLocation extends VirtualFolderLocation {
	/** How many recent documents are listed. */
	static final int DEPTH = 20;

	/**
	 * Picks which recent-document list is read, and follows "recent:" in the path.
	 */
	String recentListKey;

	/** The application's default list. */
	public RecentDocumentListLocation() {
		// The default's key is stored, so a later change of default doesn't affect this location.
		this(RecentDocumentList.get().getKey());
	}

	public RecentDocumentListLocation(String recentListKey) {
		this.recentListKey = recentListKey;
	}

	public String getRecentListKey() {
		return recentListKey;
	}

	public String getName() {
		return Strings.Get("RecentDocumentListLocation.Name");
	}

	public String getPath() {
		return "recent:" + recentListKey;
	}

	public URL getURL() {
		return null;
	}

	public IOLocation getChild(String name) throws IOException {
		File[] files = RecentDocumentList.get(recentListKey).getRecentFiles(DEPTH, 0, false);
		// The first file with an equal name wins, so of two recent files with one name in
		// different folders only the earlier is found.
		for (int a = 0; a < files.length; a++)
			if (files[a].getName().equals(name))
				return new FileLocation(files[a]);
		throw new IOException("\"" + name + "\" is not a recent document.");
	}

	protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {
		File[] files = RecentDocumentList.get(recentListKey).getRecentFiles(DEPTH, 0, true);
		for (int a = 0; a < files.length; a++) {
			if (cancellable != null && cancellable.isCancelled())
				return;
			destination.add(new FileLocation(files[a]));
		}
	}
}
