/*
 * Lists the albums of an iPhoto library as folder entries. `listChildren` reads and parses the
 * property list file on every call. `addAlbums` then turns each album into an `IPhotoAlbumFile`
 * wrapped in a `FileLibraryObject` whose parent is this object. The album file's photos and
 * captions come from the master image list. Search and child counting both go through
 * `listChildren`, so each reparses the file.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.xml.PlistParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The user's iPhoto library in the library panel: it lists the albums of the library's
 * AlbumData.xml, each as a folder of its photos.
 */
public class IPhotoLibraryObject implements ResourceObject {
	LibraryPanel panel;
	String name;
	File albumData;
	int weight = -1;
	ResourceLabel label;

	public IPhotoLibraryObject(LibraryPanel panel, String name) {
		// The default library file under the user's home folder.
		this(panel, name, new File(System.getProperty("user.home"), "Pictures" + File.separator + "iPhoto Library" + File.separator + "AlbumData.xml"));
	}

	/** @param albumData the XML property list that the library keeps its albums in */
	protected IPhotoLibraryObject(LibraryPanel panel, String name, File albumData) {
		this.panel = panel;
		this.name = name;
		this.albumData = albumData;
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return albumData;
	}

	/**
	 * Any failure, such as a missing file or bad data, is logged. Whatever albums were added
	 * before it are still returned, possibly none.
	 */
	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		Vector v = new Vector();
		try {
			InputStream in = new FileInputStream(albumData);
			Map plist;
			try {
				plist = new PlistParser().plistFromData(in);
			} finally {
				// The stream is closed even when parsing throws.
				in.close();
			}
			addAlbums(plist, cancellable, v);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
	}

	/** Adds an entry for each album of the library to v. */
	protected void addAlbums(Map plist, Cancellable cancellable, Vector v) {
		Map images = (Map) plist.get("Master Image List");
		List albums = (List) plist.get("List of Albums");
		// A missing album list or image list ends the loop at once, giving no entries.
		for (int i = 0; albums != null && images != null && i < albums.size(); i++) {
			if (cancellable != null && cancellable.isCancelled())
				break;
			Map album = (Map) albums.get(i);
			List keys = (List) album.get("KeyList");
			// Albums with no key list or no name are skipped.
			if (keys == null || album.get("AlbumName") == null)
				continue;
			Vector files = new Vector();
			Vector names = new Vector();
			for (int j = 0; j < keys.size(); j++) {
				// Keys are turned into strings to look up the image map: a key of 42 finds the
				// entry "42".
				Map image = (Map) images.get(String.valueOf(keys.get(j)));
				// Images without a path are skipped. Captions are added in step with files, so
				// index j of both arrays describes the same photo; a null caption makes the album
				// show the file's own name.
				if (image != null && image.get("ImagePath") != null) {
					files.add(new File((String) image.get("ImagePath")));
					names.add(image.get("Caption"));
				}
			}
			File albumFile = new IPhotoAlbumFile(albumData, (String) album.get("AlbumName"), (File[]) files.toArray(new File[files.size()]), (String[]) names.toArray(new String[names.size()]));
			FileLibraryObject lo = new FileLibraryObject(panel, albumFile, null, this);
			// The weight is the album's index in the list, so the comparator keeps the library's
			// order. Skipped albums leave gaps: if album 0 is skipped, the first entry has weight
			// 1.
			lo.setWeight(i);
			v.add(lo);
		}
	}

	public ResourceObject[] searchChildren(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector v = new Vector();
		FileLibraryObject.search(this, query.toLowerCase(), recursive, exactMatchesOnly, cancellable, v);
		return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
	}

	public ResourceLabel getResourceLabel() {
		if (label == null) {
			// The label is made for the folder that holds the library file, then given this
			// entry's name.
			label = new LibraryFileLabel(this, albumData.getParentFile());
			label.setText(name);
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
		return !albumData.exists();
	}

	public JPanel getPanel() {
		return null;
	}
}
