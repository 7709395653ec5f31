/*
 * Answers every folder question with fixed values: no parent, always existing, readable, never
 * writable, zero length and date; each change or stream request throws an IOException naming the
 * location. Subclasses supply name, path and children, and may override isDirectory or
 * createInputStream to act as items.
 */
package com.t4l.io.location;

import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A read-only folder whose children are gathered from elsewhere (recent documents, a media
 * server).
 */
abstract class VirtualFolderLocation extends AbstractLocation {
	public IOLocation getParent() {
		return null;
	}

	public boolean exists() {
		return true;
	}

	public boolean isDirectory() {
		return true;
	}

	public boolean isHidden() {
		return false;
	}

	public boolean isAlias() {
		return false;
	}

	public boolean isSearchable() {
		return false;
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return false;
	}

	public long length() {
		return 0;
	}

	public long getModificationDate() {
		return 0;
	}

	public void mkdir() throws IOException {
		throw new IOException("\"" + getName() + "\" can't be changed.");
	}

	public void delete() throws IOException {
		throw new IOException("\"" + getName() + "\" can't be changed.");
	}

	public IOLocation setName(String name) throws IOException {
		throw new IOException("\"" + getName() + "\" can't be changed.");
	}

	/**
	 * Subclasses that can stand for an item with data override this, as the media-server location
	 * does.
	 */
	public InputStream createInputStream() throws IOException {
		throw new IOException("\"" + getName() + "\" is a folder.");
	}

	public OutputStream createOutputStream() throws IOException {
		throw new IOException("\"" + getName() + "\" can't be changed.");
	}
}
