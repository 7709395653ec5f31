/*
 * Serves as the base for locations on the K12Share portal, which share one connection. Every such
 * location reports itself as visible, not an alias, not searchable, readable and writable.
 * Deleting and renaming always throw, since both can only be done on the portal. Reading opens
 * whatever URL the subclass returns from getURL.
 */
package com.t4l.io.location.cloud;

import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;

import java.io.IOException;
import java.io.InputStream;

/**
 * A location on the K12Share portal.
 */
public abstract class K12ShareLocation extends AbstractLocation {
	protected final K12ShareConnection connection;

	protected K12ShareLocation(K12ShareConnection connection) {
		this.connection = connection;
	}

	public K12ShareConnection getConnection() {
		return connection;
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
		return true;
	}

	/**
	 * No size is fetched for portal locations, so every location reports 0 unless a subclass
	 * overrides this.
	 */
	public long length() {
		return 0;
	}

	/**
	 * No date is fetched either, so 0 is returned here as well.
	 */
	public long getModificationDate() {
		return 0;
	}

	public void delete() throws IOException {
		throw new IOException("\"" + getName() + "\" can only be deleted on the portal.");
	}

	public IOLocation setName(String name) throws IOException {
		throw new IOException("\"" + getName() + "\" can only be renamed on the portal.");
	}

	public InputStream createInputStream() throws IOException {
		return getURL().openStream();
	}
}
