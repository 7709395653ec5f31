/*
 * Shows the recent document list as a top-level container of up to DEPTH files. Each file is
 * wrapped in a FileLibraryObject with this entry as its parent. Its weight is its position in the
 * list, so the label comparator keeps the list's order. Searching delegates to
 * FileLibraryObject.search over these children.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.doc.RecentDocumentList;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The documents opened lately, newest first, as a folder of the library panel.
 */
public class RecentDocumentsLibraryObject implements ResourceObject {
	static final int DEPTH = 50;

	LibraryPanel panel;
	int weight = -1;
	ResourceLabel label;

	public RecentDocumentsLibraryObject(LibraryPanel panel) {
		this.panel = panel;
	}

	public String getName() {
		return Strings.Get("RecentDocumentsLibraryObject.Title");
	}

	public Object getObject() {
		return null;
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		File[] files = RecentDocumentList.get().getRecentFiles(DEPTH, 0, false);
		ResourceObject[] r = new ResourceObject[files.length];
		for (int i = 0; i < files.length; i++) {
			r[i] = new FileLibraryObject(panel, files[i], null, this);
			// Weights 0, 1, 2 and so on follow the list's order, and weighted entries sort lighter
			// first, so the first file stays on top.
			r[i].setWeight(i);
		}
		return r;
	}

	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector v = new Vector();
		// The query is lower-cased first, and the search never recurses, whatever the recursive
		// flag says.
		FileLibraryObject.search(this, query.toLowerCase(), false, exactMatchesOnly, cancellable, v);
		return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
	}

	public ResourceLabel getResourceLabel() {
		if (label == null) {
			// The home folder only supplies the label's look. Its text is replaced with the title
			// just after.
			label = new LibraryFileLabel(this, new File(System.getProperty("user.home")));
			label.setText(getName());
		}
		return label;
	}

	public ResourceObject getParentObject() {
		return null;
	}

	public boolean isResourceContainer() {
		return true;
	}

	public int getChildCount() {
		// Reads the recent list again instead of keeping a count.
		return RecentDocumentList.get().getRecentFiles(DEPTH, 0, false).length;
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
}
