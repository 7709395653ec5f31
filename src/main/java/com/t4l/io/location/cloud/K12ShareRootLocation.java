/*
 * Presents the signed-in user's projects as one folder with no parent that always exists. Each
 * call that lists or looks up children asks the connection for the project list again, and wraps
 * each project in a project location. A title that matches no project still yields a location, one
 * for a project that is not on the portal yet.
 */
package com.t4l.io.location.cloud;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.IOLocation;
import com.obberex.util.WatchableVector;
import com.t4l.error.ErrorManager;
import com.t4l.online.Project;
import com.t4l.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The projects of the signed-in user, as one folder.
 */
public class K12ShareRootLocation extends K12ShareLocation {
	public K12ShareRootLocation(K12ShareConnection connection) {
		super(connection);
	}

	public String getName() {
		// The display name comes from the localized strings, not from the portal.
		return Strings.Get("NovelSidebar.K12Share.Name");
	}

	public String getPath() {
		// Project paths append their title straight after this prefix, so a project "Gallery" has
		// the path "k12share:/Gallery".
		return "k12share:/";
	}

	/** The user's public page. */
	public URL getURL() {
		// Both a malformed address and a failure to fetch the user give null instead of an
		// exception.
		try {
			return new URL(connection.getUser().getPublicURL());
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public IOLocation getParent() {
		return null;
	}

	public boolean exists() {
		return true;
	}

	public boolean isDirectory() {
		return true;
	}

	/** The project of that title, or a new one that is created when it is written. */
	public IOLocation getChild(String name) throws IOException {
		// The first project whose title equals name is used, and a null list counts as no
		// projects.
		Project[] projects = connection.listProjects();
		for (int a = 0; projects != null && a < projects.length; a++)
			if (name.equals(projects[a].getTitle()))
				return new K12ShareProjectLocation(this, projects[a]);
		// This location does not exist until it is created online.
		return new K12ShareProjectLocation(this, name);
	}

	protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {
		try {
			Project[] projects = connection.listProjects();
			for (int a = 0; projects != null && a < projects.length; a++) {
				// Cancellation is checked before each add, so the entries already added stay in
				// destination.
				if (cancellable != null && cancellable.isCancelled())
					return;
				destination.add(new K12ShareProjectLocation(this, projects[a]));
			}
		} catch (IOException e) {
			// Only listProjects can throw here, so on failure nothing is added and the error is
			// only logged.
			ErrorManager.println(e);
		}
	}

	public void mkdir() throws IOException {
		// the root always exists
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException("The K12Share root is a folder.");
	}
}
