package com.t4l.io.location.cloud;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.IOLocation;
import com.obberex.util.WatchableVector;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.online.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A project on the K12Share portal: a folder that an export writes its files into. A project
 * that does not exist yet is created by createOnline().
 */
public class K12ShareProjectLocation extends K12ShareLocation {
	final K12ShareRootLocation parent;

	Project project;

	String title;

	String extension = "";

	boolean isDefault = false;

	public K12ShareProjectLocation(K12ShareRootLocation parent, Project project) {
		super(parent.getConnection());
		this.parent = parent;
		this.project = project;
		this.title = project.getTitle();
		this.extension = project.getExtension();
		this.isDefault = project.isDefault();
	}

	/** A project of this title that is not on the portal yet. */
	public K12ShareProjectLocation(K12ShareRootLocation parent, String title) {
		super(parent.getConnection());
		this.parent = parent;
		this.title = title;
	}

	/** The portal's project, or null if it was not created yet. */
	public Project getProject() {
		return project;
	}

	public void createOnline() throws IOException {
		if (project == null)
			project = connection.createProject(title, extension, isDefault);
	}

	public boolean isDefault() {
		return isDefault;
	}

	/** Whether the project becomes the user's home page when it is saved. */
	public void setDefault(boolean b) {
		isDefault = b;
	}

	/** The kind of the project, such as ".html", ".swf" or ".pdf". */
	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getName() {
		return title;
	}

	public String getPath() {
		return parent.getPath() + title;
	}

	public URL getURL() {
		if (project == null)
			return null;
		try {
			return new URL(project.getPublicURL());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public IOLocation getParent() {
		return parent;
	}

	public boolean exists() {
		return project != null;
	}

	public boolean isDirectory() {
		return true;
	}

	/** name may be a path within the project, such as "images/photo.png". */
	public IOLocation getChild(String name) {
		return ProjectFileLocation.create(this, "", name);
	}

	protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {
		// the files of a project are not listed by the portal
	}

	public void mkdir() throws IOException {
		createOnline();
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException("\"" + title + "\" is a project folder.");
	}

	/**
	 * A file or folder inside a project. Written files are sent to the portal when their stream
	 * is closed; folders come into being with the files sent into them.
	 */
	static class ProjectFileLocation extends K12ShareLocation {
		final K12ShareProjectLocation project;
		final String dirPath;
		final String name;
		boolean isFolder = false;
		boolean written = false;

		/** Splits a path such as "images/photo.png" into its folder and its name. */
		static ProjectFileLocation create(K12ShareProjectLocation project, String dirPath, String path) {
			int i = path.lastIndexOf('/');
			return new ProjectFileLocation(project, dirPath + path.substring(0, i + 1), path.substring(i + 1));
		}

		ProjectFileLocation(K12ShareProjectLocation project, String dirPath, String name) {
			super(project.getConnection());
			this.project = project;
			this.dirPath = dirPath;
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return project.getPath() + "/" + dirPath + name;
		}

		public URL getURL() {
			URL base = project.getURL();
			if (base == null)
				return null;
			try {
				return new URL(base, dirPath + name);
			} catch (MalformedURLException e) {
				return null;
			}
		}

		public IOLocation getParent() {
			if (dirPath.length() == 0)
				return project;
			String parentPath = dirPath.substring(0, dirPath.length() - 1);
			ProjectFileLocation parent = create(project, "", parentPath);
			parent.isFolder = true;
			return parent;
		}

		public boolean exists() {
			return written;
		}

		public boolean isDirectory() {
			return isFolder;
		}

		public IOLocation getChild(String child) {
			return create(project, dirPath + name + "/", child);
		}

		protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {
			// the files of a project are not listed by the portal
		}

		public void mkdir() throws IOException {
			isFolder = true;
			written = true;
		}

		public OutputStream createOutputStream() throws IOException {
			if (project.getProject() == null)
				throw new IOException("The project \"" + project.getName() + "\" was not created yet.");
			final File temp = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(name), MiscIO.getSuffix(name), true);
			return new FileOutputStream(temp) {
				boolean closed = false;

				public void close() throws IOException {
					super.close();
					if (closed)
						return;
					closed = true;
					connection.uploadFile(project.getProject(), name, dirPath, temp);
					written = true;
				}
			};
		}
	}
}
