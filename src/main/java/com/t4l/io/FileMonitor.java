/*
 * Tracks a set of files and directories and tells FileListeners which entries appeared,
 * disappeared or changed on disk. Callers edit sourceFiles. Each edit, and each activation of a
 * window carrying getWindowAdapter, runs updateFiles. updateFiles rebuilds files from the sources
 * and the direct children of source directories, then compares each file's lastModified against
 * table. A listener on files keeps table aligned with it, stamping inserted files and dropping
 * stamps for files no longer listed. Results are delivered as arrays through fireListeners.
 */
package com.t4l.io;

import com.t4l.util.WatchableVector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class FileMonitor
{
	/**
	 * Batch kinds passed to fireListeners to choose which FileListener callback receives a batch.
	 */
	private final static int ADDED = 1;
	private final static int MODIFIED = 2;
	private final static int REMOVED = 3;
	/**
	 * Entries may be plain files or directories; any add, remove or change here reruns updateFiles
	 * through the listener set up in the constructor.
	 */
	public final WatchableVector sourceFiles;
	/**
	 * Derived list: every sourceFiles entry plus the direct children of each directory entry, one
	 * level deep, kept in step by updateFiles.
	 */
	public final WatchableVector files;
	private Vector listeners = null;
	
	/**
	 * Maps each tracked File to the Long lastModified value seen on the latest pass; updateFiles
	 * compares against it to detect modifications.
	 */
	private Hashtable table = new Hashtable();
	
	private WindowAdapter adapter = null;
	
	/**
	 * Created once and cached, so the same instance can be both added to and removed from a
	 * window; each activation triggers a rescan.
	 */
	public WindowAdapter getWindowAdapter()
	{
		if(adapter == null)
		{
			adapter = new WindowAdapter()
			{
				public void windowActivated(WindowEvent e)
				{
					updateFiles();
				}
			};
		}
		return adapter;
	}
	
	public void addFileListener(FileListener listener)
	{
		if(listeners == null) listeners = new Vector();
		listeners.add(listener);
	}
	
	public void removeFileListener(FileListener listener)
	{
		if(listeners == null) return;
		listeners.remove(listener);
	}
	
	public FileMonitor()
	{
		sourceFiles = new WatchableVector();
		files = new WatchableVector();
		sourceFiles.addListDataListener(new ListDataListener()
		{
			public void contentsChanged(ListDataEvent e)
			{
				updateFiles();
			}

			public void intervalAdded(ListDataEvent e)
			{
				contentsChanged(e);
			}
			public void intervalRemoved(ListDataEvent e)
			{
				contentsChanged(e);
			}
		});

		files.addListDataListener(new ListDataListener()
		{

			public void contentsChanged(ListDataEvent e)
			{
				// Prunes table keys no longer in files, nulling out every matching copy entry,
				// duplicates included. Any entry left non-null is a file without a stamp, so
				// updateFiles runs to stamp and report it.
				Enumeration keys = table.keys();
				File[] list = (File[])files.toArray(new File[files.size()]);
				while(keys.hasMoreElements())
				{
					File key = (File)keys.nextElement();
					boolean foundMatch = false;
					for(int index = 0; index < list.length; index++)
					{
						if(list[index] == null) continue;
						if(list[index] == key || list[index].equals(key))
						{
							list[index] = null;
							foundMatch = true;
						}
					}
					if(!foundMatch) table.remove(key);
				}
				boolean shouldCallUpdate = false;
				for(int index = 0; index < list.length; index++)
				{
					if(list[index] != null) shouldCallUpdate = true;
				}
				if(shouldCallUpdate) updateFiles();
			}

			public void intervalAdded(ListDataEvent e)
			{
				// Stamps each newly inserted file over the inclusive range getIndex0..getIndex1;
				// null entries are skipped.
				for(int index = e.getIndex0(); index <= e.getIndex1(); index++)
				{
					File f = (File)files.get(index);
					if(f != null)
					{
						long lastModified = f.lastModified();
						table.put(f, new Long(lastModified));
					}
				}
			}

			public void intervalRemoved(ListDataEvent e)
			{
				// Drops stamps for files that no longer appear anywhere in files; the event's
				// index range is not used because the removed elements are already gone.
				Enumeration e2 = table.keys();
				while(e2.hasMoreElements())
				{
					File f = (File)e2.nextElement();
					//Look for the file that equals f
					boolean match = false;
					for(int index = 0; index < files.size(); index++)
					{
						File f2 = (File)files.get(index);
						if(f2.equals(f)) match = true;
					}
					if(!match) table.remove(f);
				}
			}
		});
	}
	
	public void updateFiles()
	{
		//These files look as though they were added
		Vector addedFiles = null;
		
		//These files look as though they were modified
		Vector changedFiles = null;
		
		//These files look as though they were removed
		Vector removedFiles = null;
		
		//Insert any files not represented
		int index;
		for(index = 0; index < sourceFiles.size(); index++)
		{
			File f = (File)sourceFiles.get(index);
			if(!files.contains(f))
			{
				// If files reports this insertion through intervalAdded, the file is stamped at
				// once, so the modification pass below sees no change and it is reported only as
				// added.
				files.add(f);
				if(addedFiles == null) addedFiles = new Vector();
				addedFiles.add(f);
			}
			if(f != null && f.isDirectory())
			{
				// listFiles returns null when the path cannot be listed, which is treated here as
				// a directory with no children.
				File[] source = f.listFiles();
				if(source == null) source = new File[0];
				for(int index2 = 0; index2 < source.length; index2++)
				{
					if(!files.contains(source[index2]))
					{
						files.add(source[index2]);
						if(addedFiles == null) addedFiles = new Vector();
						addedFiles.add(source[index2]);
					}
				}
			}
		}
		
		int index2;
		//Go through and remove any files that are not represented
		index = 0;
		// A while loop because removal shifts later elements down, so index advances only when the
		// element at it is kept.
		while(index < files.size())
		{
			File f = (File)files.get(index);
			boolean foundMatch = false;
			for(index2 = 0; index2 < sourceFiles.size(); index2++)
			{
				File f2 = (File)sourceFiles.get(index2);
				if(f2.equals(f))
				{
					foundMatch = true;
					// Forcing index2 past the end stops the search at the first match; index3 is
					// forced the same way below to leave both loops.
					index2 = sourceFiles.size();
				}
				else if(f2.isDirectory())
				{
					// Children are listed again on each pass, so a file deleted from a watched
					// directory no longer matches here and is reported as removed.
					File[] source = f2.listFiles();
					if(source == null) source = new File[0];
					for(int index3 = 0; index3 < source.length; index3++)
					{
						if(source[index3].equals(f))
						{
							foundMatch = true;
							index2 = sourceFiles.size();
							index3 = source.length;
						}
					}
				}
			}
			if(!foundMatch)
			{
				files.remove(index);
				if(removedFiles == null) removedFiles = new Vector();
				removedFiles.add(f);
			}
			else
			{
				index++;
			}
		}
		
		//The last step is to look for files whose modification time changed or that are not tracked yet
		for(index = 0; index < files.size(); index++)
		{
			File f = (File)files.get(index);
			if(f == null) continue;
			long lastModified = f.lastModified();
			// A file with no stamp yet counts as modified, as does one whose stamp differs: stored
			// 1000, now 2000, so it is reported and 2000 is stored.
			if(table.containsKey(f))
			{
				Long l = (Long)table.get(f);
				if(l.longValue() != lastModified)
				{
					if(changedFiles == null) changedFiles = new Vector();
					changedFiles.add(f);
				}
			}
			else
			{
				if(changedFiles == null) changedFiles = new Vector();
				changedFiles.add(f);
			}
			// Stored on every pass, so each change is reported only once.
			table.put(f, new Long(lastModified));
		}
		
		// Batches go out in the order added, removed, modified; a batch is null only when nothing
		// of that kind happened.
		fireListeners(addedFiles, ADDED);
		fireListeners(removedFiles, REMOVED);
		fireListeners(changedFiles, MODIFIED);
		
	}

	protected void fireListeners(Vector files, int type)
	{
		// Nothing is sent for an empty batch or when no listener was ever added.
		if(files == null) return;
		if(listeners == null) return;
		for(int index = 0; index < listeners.size(); index++)
		{
			// Each listener gets a freshly built array, so one listener altering its array does
			// not affect another.
			if(type == ADDED)
			{
				((FileListener)listeners.get(index)).filesAdded((File[])files.toArray(new File[files.size()]));
			}
			else if (type == REMOVED)
			{
				((FileListener)listeners.get(index)).filesRemoved((File[])files.toArray(new File[files.size()]));
			}
			else if (type == MODIFIED)
			{
				((FileListener)listeners.get(index)).filesModified((File[])files.toArray(new File[files.size()]));
			}
		}
	}
}
