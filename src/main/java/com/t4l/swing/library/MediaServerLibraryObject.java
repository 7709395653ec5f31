/*
 * Wraps a media server URL as a library panel entry. A URL that carries a query is a container
 * whose children come from MediaServer.parseURL; any other URL is a single item. Each listing or
 * count reads the server again, and createChild wraps every parsed item with this entry as its
 * parent, which lets a subclass keep its own type down the tree. A search adds a "query" parameter
 * to this entry's own URL, and the weight is taken from the item's "weight" attribute.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * An item or a query of the media server in the library panel. A query lists the items the
 * server finds for it.
 */
public class MediaServerLibraryObject implements ResourceObject {
	LibraryPanel panel;
	ExtendedURL url;
	ResourceObject parent;
	/**
	 * Stays -1 when the item has no "weight" attribute or its value is not an integer.
	 */
	int weight = -1;
	/**
	 * Built by the first getResourceLabel call and reused after that.
	 */
	ResourceLabel label;

	/** The server's library, the root of its entries. */
	public MediaServerLibraryObject(LibraryPanel panel) {
		// The root query for the panel's media-server root. toURL turns an address that cannot be
		// parsed into an IllegalArgumentException.
		this(panel, toURL(MediaServer.getQueryBase(panel.getMediaServerRoot(null))));
		// Set after construction, so it wins over the file name that getName would otherwise take
		// from the URL.
		url.setName(Strings.Get("LibraryPanel.MediaServerName"));
	}

	public MediaServerLibraryObject(LibraryPanel panel, URL url) {
		this(panel, new ExtendedURL(url));
	}

	public MediaServerLibraryObject(LibraryPanel panel, ExtendedURL url) {
		this(panel, url, null);
	}

	MediaServerLibraryObject(LibraryPanel panel, ExtendedURL url, ResourceObject parent) {
		this.panel = panel;
		this.url = url;
		this.parent = parent;
		// For example, "3" gives a weight of 3, while "heavy" is logged and leaves the weight at
		// -1.
		Object w = url.get("weight");
		if (w != null) {
			try {
				weight = Integer.parseInt(w.toString());
			} catch (NumberFormatException e) {
				ErrorManager.println(e);
			}
		}
	}

	static URL toURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Not a URL: " + url);
		}
	}

	public ExtendedURL getURL() {
		return url;
	}

	public String getName() {
		// parseURL copies the server's "name" attribute here, so that name wins over the last part
		// of the URL path.
		if (url.getName() != null)
			return url.getName();
		return url.getFileName();
	}

	public Object getObject() {
		return url;
	}

	/** Makes the entry for an item this query found. */
	protected ResourceObject createChild(ExtendedURL item) {
		return new MediaServerLibraryObject(panel, item, this);
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		// The list model is ignored. Nothing is cached, so every call fetches the reply and parses
		// it again.
		return list(url.getURL(), cancellable);
	}

	private ResourceObject[] list(URL query, Cancellable cancellable) {
		Vector items = MediaServer.parseURL(query, cancellable, null);
		ResourceObject[] children = new ResourceObject[items.size()];
		for (int i = 0; i < children.length; i++)
			children[i] = createChild((ExtendedURL) items.get(i));
		return children;
	}

	/** Asks the server; for exact matches only the items it weighs 0 are kept. */
	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		if (!isResourceContainer())
			return new ResourceObject[0];
		try {
			// A container's URL always carries a query, so the search words are added with "&".
			// The words are UTF-8 URL-encoded, so "red car" is sent as "red+car".
			ResourceObject[] found = list(new URL(url.getURL().toString() + "&query=" + URLEncoder.encode(query, "UTF-8")), cancellable);
			if (!exactMatchesOnly)
				return found;
			Vector v = new Vector();
			for (int i = 0; i < found.length; i++) {
				// Weight 0 marks an exact match. Items with no weight (-1) are dropped along with
				// heavier ones.
				if (found[i].getWeight() == 0)
					v.add(found[i]);
			}
			return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
		} catch (Exception e) {
			// Any failure here, including a malformed search URL, gives an empty result instead of
			// an exception.
			ErrorManager.println(e);
			return new ResourceObject[0];
		}
	}

	public ResourceLabel getResourceLabel() {
		if (label == null) {
			label = new LibraryFileLabel(this, url);
		}
		return label;
	}

	public ResourceObject getParentObject() {
		return parent;
	}

	public boolean isResourceContainer() {
		// Only URLs with a query list further items, so only those are containers.
		return url.isQuery();
	}

	public int getChildCount() {
		if (!isResourceContainer())
			return 0;
		// Counting reads and parses the whole list from the server, with no way to cancel it.
		return listChildren(null, null).length;
	}

	public Comparator getSortOrderForChildren() {
		return new LibraryFileLabelComparator();
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public boolean isMissing() {
		return false;
	}

	public JPanel getPanel() {
		return null;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MediaServerLibraryObject))
			return false;
		// Equality and the hash both use only the URL, so the same item reached through different
		// parents counts as one entry.
		return url.equals(((MediaServerLibraryObject) obj).url);
	}

	public int hashCode() {
		return url.hashCode();
	}

	public String toString() {
		return getName();
	}
}
