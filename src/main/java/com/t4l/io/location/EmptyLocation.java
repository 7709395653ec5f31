package com.t4l.io.location;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.IOLocation;
import com.obberex.util.WatchableVector;

import java.io.IOException;
import java.net.URL;

/**
 * A folder with nothing in it, shown while there is nothing else to show.
 */
public class EmptyLocation extends VirtualFolderLocation {
	public String getName() {
		return "";
	}

	public String getPath() {
		return "empty:";
	}

	public URL getURL() {
		return null;
	}

	public IOLocation getChild(String name) throws IOException {
		throw new IOException("An empty location has no children.");
	}

	protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {
		// there is never anything to list
	}
}
