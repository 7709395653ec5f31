package com.t4l.io;

/**
 * Collects the resources (images, sounds, files) that a document or an export refers to, and
 * returns the name under which each one is stored.
 */
public interface ResourceManager
{
	/** Adds a resource under exactly this name. */
	public String addResource(String resourceName, ResourceWriter writer);

	/** Adds a resource under this name, or a unique variation of it. */
	public String addUniqueResource(String resourceName, ResourceWriter writer);

	/** Higher priorities are written first. */
	public String addUniqueResource(String resourceName, ResourceWriter writer, int priority);

	public long getID();
}
