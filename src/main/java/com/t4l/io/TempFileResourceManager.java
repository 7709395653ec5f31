package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * Writes each resource at once into a temp file. The table of names to files travels with the
 * manager when it is serialized, so the encoded text can be decoded again with getTable().
 */
public class TempFileResourceManager implements ResourceManager, Serializable
{
	private static final long serialVersionUID = 1L;

	static long idCtr = 0;

	long id = idCtr++;

	Hashtable table = new Hashtable();

	public long getID()
	{
		return id;
	}

	/** Maps each resource name to the File that holds it. */
	public Map getTable()
	{
		return table;
	}

	public String addResource(String resourceName, ResourceWriter writer)
	{
		if (writer == null)
		{
			return resourceName;
		}
		try
		{
			File file = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(resourceName), MiscIO.getSuffix(resourceName), true);
			OutputStream out = new FileOutputStream(file);
			try
			{
				writer.outputResource(out);
			}
			finally
			{
				out.close();
			}
			table.put(resourceName, file);
			return resourceName;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String addUniqueResource(String resourceName, ResourceWriter writer)
	{
		String name = resourceName;
		String suffix = MiscIO.getSuffix(resourceName);
		if (suffix.length() > 0) suffix = "." + suffix;
		String root = resourceName.substring(0, resourceName.length() - suffix.length());
		int i = 2;
		while (table.containsKey(name))
		{
			name = root + " " + i + suffix;
			i++;
		}
		return addResource(name, writer);
	}

	public String addUniqueResource(String resourceName, ResourceWriter writer, int priority)
	{
		return addUniqueResource(resourceName, writer);
	}
}
