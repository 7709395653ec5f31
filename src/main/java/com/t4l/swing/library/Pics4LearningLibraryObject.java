/*
 * Keeps the media server entry's URL, parent, weight and label, but reads Pics4Learning replies
 * line by line instead of as XML. When the URL is exactly P4LBrowser.categoryBase, each
 * "<category" line becomes a child pointing at that category's query. Any other reply becomes one
 * child per "<image>" block. createChild makes children of this same class, so they are read in
 * the same way. Searches go to P4LBrowser.queryBase, not to this entry's own URL.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

/**
 * The Pics4Learning image library in the library panel. Its root lists the categories; a
 * category or a search lists the images, read from the "&lt;image&gt;" blocks of the reply as
 * P4LBrowser reads them.
 */
public class Pics4LearningLibraryObject extends MediaServerLibraryObject {

	public Pics4LearningLibraryObject(LibraryPanel panel) {
		this(panel, toURL(P4LBrowser.categoryBase));
		url.setName(Strings.Get("P4LBrowser.Pics4Learning"));
	}

	public Pics4LearningLibraryObject(LibraryPanel panel, URL url) {
		this(panel, new ExtendedURL(url));
	}

	public Pics4LearningLibraryObject(LibraryPanel panel, ExtendedURL url) {
		// A top-level entry: it has no parent and keeps the default weight of -1.
		super(panel, url, null);
	}

	Pics4LearningLibraryObject(LibraryPanel panel, ExtendedURL url, ResourceObject parent) {
		super(panel, url, parent);
	}

	protected ResourceObject createChild(ExtendedURL item) {
		return new Pics4LearningLibraryObject(panel, item, this);
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		// Each listing reads the server again.
		return toObjects(read(url.getURL(), cancellable));
	}

	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		if (!isResourceContainer())
			return new ResourceObject[0];
		try {
			// Any "&" left after encodeURL is escaped to %26, so it stays part of the search words
			// instead of starting a new parameter.
			Vector items = read(new URL(P4LBrowser.queryBase + MiscIO.replaceText(P4LBrowser.encodeURL(query), "&", "%26")), cancellable);
			if (exactMatchesOnly) {
				// Walks backwards so that removing an item does not shift the ones still to be
				// checked. For example, an image named "Tiger.jpg" matches the query "tiger", and
				// an image with no name is removed.
				for (int i = items.size() - 1; i >= 0; i--) {
					String n = ((ExtendedURL) items.get(i)).getName();
					if (n == null || !MiscIO.getFileNameWithoutSuffix(n).equalsIgnoreCase(query))
						items.remove(i);
				}
			}
			return toObjects(items);
		} catch (Exception e) {
			ErrorManager.println(e);
			return new ResourceObject[0];
		}
	}

	private ResourceObject[] toObjects(Vector items) {
		ResourceObject[] r = new ResourceObject[items.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = createChild((ExtendedURL) items.get(i));
		return r;
	}

	/** The categories (at the root) or the images that a reply lists. */
	private Vector read(URL query, Cancellable cancellable) {
		Vector v = new Vector();
		// The root is recognised only by its exact URL text. Any other URL is read as a list of
		// images.
		boolean root = query.toString().equals(P4LBrowser.categoryBase);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(AuthenticatingURL.create(query).openStream()));
			String s = br.readLine();
			// Cancellation is checked once per line. Stopping keeps the entries already found.
			while (s != null && !(cancellable != null && cancellable.isCancelled())) {
				s = s.trim();
				// Only the root's reply is scanned for categories. A category's name is the first
				// quoted text on its line.
				if (root && s.startsWith("<category")) {
					String name = quoted(s);
					if (name != null) {
						ExtendedURL e = new ExtendedURL(new URL(P4LBrowser.categoryQueryBase + P4LBrowser.encodeURL(name)));
						e.setName(name);
						v.add(e);
					}
				} else if (s.startsWith("<image>")) {
					// readImage consumes lines up to "</image>", so the outer loop carries on
					// after the block.
					ExtendedURL e = readImage(br);
					if (e != null)
						v.add(e);
				}
				s = br.readLine();
			}
		} catch (Exception e) {
			// A failed read is logged, and the entries read before the failure are still returned.
			ErrorManager.println(e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e) {
			}
		}
		return v;
	}

	/** The text between the first pair of double quotes, or null. */
	private static String quoted(String s) {
		int i = s.indexOf('"');
		int j = s.indexOf('"', i + 1);
		// With no quote at all, i is -1 and the search from 0 also gives -1. With a single quote,
		// j is -1. Both cases return null. For example, <category name="Animals"> gives "Animals".
		if (i == -1 || j == -1)
			return null;
		return s.substring(i + 1, j);
	}

	/** Reads the "&lt;key&gt;value&lt;/key&gt;" lines up to "&lt;/image&gt;"; the image is at "src". */
	private static ExtendedURL readImage(BufferedReader br) throws Exception {
		Vector keys = new Vector();
		Vector values = new Vector();
		String s = br.readLine();
		while (s != null && !s.trim().startsWith("</image>")) {
			s = s.trim();
			int i = s.indexOf('>');
			// A tag must open and close on the same line, and i > 1 requires a key of at least one
			// character. For example, "<name>Tiger</name>" gives the key "name" and the value
			// "Tiger". Other lines are skipped.
			if (s.startsWith("<") && i > 1) {
				String key = s.substring(1, i);
				int j = s.indexOf("</" + key + ">");
				if (j > i) {
					keys.add(key);
					// Spaces in the image address become %20 so that the address parses as a URL
					// below.
					values.add(key.equals("src") ? MiscIO.replaceText(s.substring(i + 1, j), " ", "%20") : s.substring(i + 1, j));
				}
			}
			s = br.readLine();
		}
		int src = keys.indexOf("src");
		// A block with no "src" line gives no image.
		if (src == -1)
			return null;
		ExtendedURL e = new ExtendedURL(new URL((String) values.get(src)));
		for (int i = 0; i < keys.size(); i++)
			e.put((String) keys.get(i), values.get(i));
		int name = keys.indexOf("name");
		if (name != -1)
			e.setName((String) values.get(name));
		return e;
	}
}
