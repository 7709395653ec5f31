package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A file or folder in the library panel. A folder lists the files the panel supports and its
 * sub-folders, and searches them by name.
 */
public class FileLibraryObject implements ResourceObject {
	LibraryPanel panel;
	File file;
	String name;
	ResourceObject parent;
	Vector childResources = new Vector();
	int weight = -1;
	ResourceLabel label;

	public FileLibraryObject(LibraryPanel panel, File file) {
		this(panel, file, null, null);
	}

	/**
	 * @param name the name to show, or null for the file's name
	 * @param parent the entry this one is listed in, or null to take the parent folder
	 */
	public FileLibraryObject(LibraryPanel panel, File file, String name, ResourceObject parent) {
		this.panel = panel;
		this.file = file;
		this.name = name;
		this.parent = parent;
	}

	public File getFile() {
		return file;
	}

	/** Lists the given entry among this folder's children. */
	public void addChildResource(ResourceObject child) {
		if (!childResources.contains(child))
			childResources.add(child);
	}

	public String getName() {
		if (name != null)
			return name;
		return file.getName();
	}

	public Object getObject() {
		return file;
	}

	/** Whether the panel lists this file: no hidden or index files, and a supported suffix. */
	boolean isListed(File f) {
		if (f.isHidden() || f.getName().startsWith("."))
			return false;
		if (f.isDirectory())
			return true;
		String n = f.getName();
		if (n.equals(FileLabel.INDEX_ICON) || n.equals(FileLabel.INDEX_ICON_NEWHOTNESS) || n.equals("index.properties"))
			return false;
		return panel.isFileSuffixSupported(MiscIO.getSuffix(n));
	}

	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		Vector v = new Vector(childResources);
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (cancellable != null && cancellable.isCancelled())
					break;
				if (isListed(files[i])) {
					// an album names its files as it shows them; null keeps the file's own name
					String n = file instanceof IPhotoAlbumFile ? ((IPhotoAlbumFile) file).getName(files[i]) : null;
					v.add(new FileLibraryObject(panel, files[i], files[i].getName().equals(n) ? null : n, this));
				}
			}
		}
		return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
	}

	/**
	 * Matches names without their suffix: the whole name for exact matches, else any part of it.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector v = new Vector();
		search(this, query.toLowerCase(), recursive, exactMatchesOnly, cancellable, v);
		return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
	}

	static void search(ResourceObject folder, String query, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable, Vector found) {
		ResourceObject[] children = folder.listChildren(null, cancellable);
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++) {
			if (cancellable != null && cancellable.isCancelled())
				return;
			String n = MiscIO.getFileNameWithoutSuffix(children[i].getName()).toLowerCase();
			boolean match = exactMatchesOnly ? n.equals(query) : n.indexOf(query) != -1;
			if (match && !found.contains(children[i]))
				found.add(children[i]);
			if (recursive && children[i].isResourceContainer())
				search(children[i], query, recursive, exactMatchesOnly, cancellable, found);
		}
	}

	public ResourceLabel getResourceLabel() {
		if (label == null) {
			label = new LibraryFileLabel(this, file);
			if (name != null)
				label.setText(name);
			FilenameFilter filter = panel.getSupportedFilenameFilter();
			if (!file.isDirectory() && filter != null && !filter.accept(file.getParentFile(), file.getName()))
				label.setEnabled(false);
		}
		return label;
	}

	public ResourceObject getParentObject() {
		if (parent != null)
			return parent;
		File p = file.getParentFile();
		if (p == null)
			return null;
		return new FileLibraryObject(panel, p);
	}

	public boolean isResourceContainer() {
		return file.isDirectory();
	}

	public int getChildCount() {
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
		return !file.exists();
	}

	public JPanel getPanel() {
		return null;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof FileLibraryObject))
			return false;
		return file.equals(((FileLibraryObject) obj).file);
	}

	public int hashCode() {
		return file.hashCode();
	}

	public String toString() {
		return getName();
	}
}
