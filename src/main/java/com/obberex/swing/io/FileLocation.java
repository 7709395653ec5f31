/*
 * Wraps a java.io.File as an IOLocation. Questions about existence, type, size, dates and
 * permissions go straight to the File, and the boolean failures of mkdir, delete and renameTo
 * become IOExceptions. Parents and children are new FileLocation objects built from absolute
 * files, so the base class's equals, hashCode and tree paths all compare absolute paths.
 */
package com.obberex.swing.io;

import com.obberex.swing.BasicCancellable;
import com.obberex.util.WatchableVector;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * A file or folder on this computer.
 */
public class FileLocation extends AbstractLocation
{
	/**
	 * Read from UIManager once, when the class is initialized.
	 */
	public static final Icon FOLDER_ICON = UIManager.getIcon("FileView.directoryIcon");

	File file;

	public FileLocation(File file)
	{
		if (file == null) throw new NullPointerException();
		// Stored as an absolute file so that getPath and the inherited equals agree for relative
		// and absolute forms, and so getParent can climb to the root.
		this.file = file.getAbsoluteFile();
	}

	/** The icon the system shows for the file. */
	public Icon getIcon(Component c)
	{
		// Replaces the base class's generic folder or file icon with the icon the system shows for
		// this file.
		return FileSystemView.getFileSystemView().getSystemIcon(file);
	}

	public File getFile()
	{
		return file;
	}

	public String getName()
	{
		String name = file.getName();
		// a root such as "/" or "C:\" has no name of its own
		if (name.length() == 0) return file.getPath();
		return name;
	}

	public String getPath()
	{
		return file.getPath();
	}

	public URL getURL()
	{
		try
		{
			return file.toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public IOLocation getParent()
	{
		File parent = file.getParentFile();
		// Only a root has no parent, so getTreePath stops there.
		if (parent == null) return null;
		return new FileLocation(parent);
	}

	public IOLocation getChild(String name)
	{
		// The child is not checked for existence; contains in the base class does that through
		// exists.
		return new FileLocation(new File(file, name));
	}

	protected void listChildren2(WatchableVector destination, BasicCancellable cancellable)
	{
		File[] children = file.listFiles();
		// listFiles gives null when this is not a folder or cannot be read, so nothing is listed.
		if (children == null) return;
		for (int a = 0; a < children.length; a++)
		{
			// Checked before each child, so a cancel stops the listing part way and leaves the
			// children already added in destination.
			if (cancellable != null && cancellable.isCancelled()) return;
			destination.add(new FileLocation(children[a]));
		}
	}

	public boolean exists()
	{
		return file.exists();
	}

	public boolean isDirectory()
	{
		return file.isDirectory();
	}

	public boolean isHidden()
	{
		return file.isHidden();
	}

	public boolean isAlias()
	{
		return java.nio.file.Files.isSymbolicLink(file.toPath());
	}

	public boolean isSearchable()
	{
		return file.isDirectory();
	}

	public boolean canRead()
	{
		return file.canRead();
	}

	public boolean canWrite()
	{
		// A file that doesn't exist yet counts as writable when its folder is, so a new file can
		// be created with createOutputStream.
		if (file.exists()) return file.canWrite();
		File parent = file.getParentFile();
		return parent != null && parent.canWrite();
	}

	public long length()
	{
		return file.length();
	}

	public long getModificationDate()
	{
		return file.lastModified();
	}

	public void mkdir() throws IOException
	{
		if (!file.mkdir()) throw new IOException("The folder \"" + file.getAbsolutePath() + "\" could not be created.");
	}

	public void delete() throws IOException
	{
		if (!file.delete()) throw new IOException("\"" + file.getAbsolutePath() + "\" could not be deleted.");
	}

	public IOLocation setName(String name) throws IOException
	{
		// The new name stays in the same folder, and this object keeps the old path; only the
		// returned location points at the renamed file.
		File dest = new File(file.getParentFile(), name);
		if (!file.renameTo(dest)) throw new IOException("\"" + file.getAbsolutePath() + "\" could not be renamed to \"" + name + "\".");
		return new FileLocation(dest);
	}

	public InputStream createInputStream() throws IOException
	{
		return new FileInputStream(file);
	}

	public OutputStream createOutputStream() throws IOException
	{
		return new FileOutputStream(file);
	}
}
