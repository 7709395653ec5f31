/*
 * Reuses the iPhoto listing for an iTunes library. It finds the library XML in the platform's
 * music folder and overrides `addAlbums` to read playlists and tracks instead of albums and
 * images. Each playlist becomes an `IPhotoAlbumFile` of its local tracks, named by track name. Web
 * tracks become extra child entries when `ALLOW_STREAMING_FILES` is set.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.net.ExtendedURL;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The user's iTunes library in the library panel: it lists the playlists of the library's XML
 * file, each as a folder of its tracks.
 */
public class ITunesLibraryObject extends IPhotoLibraryObject {
	/**
	 * Whether tracks that iTunes streams from the web are listed too, beside the files of each
	 * playlist.
	 */
	public static boolean ALLOW_STREAMING_FILES = false;

	public ITunesLibraryObject(LibraryPanel panel, String name) {
		super(panel, name, findLibrary());
	}

	/** The library's XML file, under its newer or its older name. */
	private static File findLibrary() {
		// The folder depends on whether `OSTricks` reports a Mac.
		File folder = new File(System.getProperty("user.home"), (OSTricks.usingMac ? "Music" : "My Documents" + File.separator + "My Music") + File.separator + "iTunes");
		File f = new File(folder, "iTunes Library.xml");
		if (f.exists())
			return f;
		// When neither name exists, the older name is returned, and `isMissing` then reports the
		// entry as missing.
		return new File(folder, "iTunes Music Library.xml");
	}

	protected void addAlbums(Map plist, Cancellable cancellable, Vector v) {
		Map tracks = (Map) plist.get("Tracks");
		List playlists = (List) plist.get("Playlists");
		for (int i = 0; tracks != null && playlists != null && i < playlists.size(); i++) {
			if (cancellable != null && cancellable.isCancelled())
				break;
			Map playlist = (Map) playlists.get(i);
			List items = (List) playlist.get("Playlist Items");
			if (items == null || playlist.get("Name") == null)
				continue;
			Vector files = new Vector();
			Vector names = new Vector();
			Vector streams = new Vector();
			for (int j = 0; j < items.size(); j++) {
				// Track IDs are matched as strings against the track map's keys.
				Object id = ((Map) items.get(j)).get("Track ID");
				Map track = (Map) tracks.get(String.valueOf(id));
				if (track == null || track.get("Location") == null)
					continue;
				try {
					URL location = new URL((String) track.get("Location"));
					if (location.getProtocol().equals("file")) {
						files.add(new File(new URI(location.getProtocol() + ":" + location.getPath())));
						names.add(track.get("Name"));
					} else if (ALLOW_STREAMING_FILES) {
						ExtendedURL e = new ExtendedURL(location);
						e.setName((String) track.get("Name"));
						streams.add(e);
					}
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			File playlistFile = new IPhotoAlbumFile(albumData, (String) playlist.get("Name"), (File[]) files.toArray(new File[files.size()]), (String[]) names.toArray(new String[names.size()]));
			FileLibraryObject lo = new FileLibraryObject(panel, playlistFile, null, this);
			// Streamed tracks are child resources of the playlist entry, so they are listed before
			// its files.
			for (int j = 0; j < streams.size(); j++)
				lo.addChildResource(new MediaServerLibraryObject(panel, (ExtendedURL) streams.get(j)));
			lo.setWeight(i);
			v.add(lo);
		}
	}
}
