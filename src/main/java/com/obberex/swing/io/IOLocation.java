package com.obberex.swing.io;

import com.obberex.util.WatchableVector;
import com.t4l.Cancellable;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

/**
 * A file or folder that the open and save panes can browse: on this computer, on an FTP or
 * WebDAV server, or online.
 */
public interface IOLocation
{
	public String getName();

	public String getPath();

	public URL getURL();

	public IOLocation getParent();

	public IOLocation getChild(String name) throws IOException;

	/** Whether this folder holds name: -1 if not (or if that can't be found out), 0 as a folder, 1 as a file. */
	public int contains(String name);

	/** Adds the children of this folder to dest as they are found, until cancellable is cancelled. */
	public void listChildren(WatchableVector dest, Cancellable cancellable);

	/** The path from the root down to this location: of IOLocations, or of their names if stringsOnly. */
	public TreePath getTreePath(boolean stringsOnly);

	/** The connection this location is reached through, or null. */
	public IOLocationGroup getGroup();

	/** The icon shown for this location; c is the component it is painted in, or null. */
	public Icon getIcon(Component c);

	public boolean exists();

	public boolean isDirectory();

	public boolean isHidden();

	public boolean isAlias();

	public boolean isSearchable();

	public boolean canRead();

	public boolean canWrite();

	public long length();

	public long getModificationDate();

	public void mkdir() throws IOException;

	public void delete() throws IOException;

	/** Renames this location, and returns the location under its new name. */
	public IOLocation setName(String name) throws IOException;

	public InputStream createInputStream() throws IOException;

	public OutputStream createOutputStream() throws IOException;
}
