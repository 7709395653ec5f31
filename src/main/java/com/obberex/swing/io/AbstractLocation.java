package com.obberex.swing.io;

import com.obberex.swing.BasicCancellable;
import com.obberex.util.WatchableVector;
import com.t4l.Cancellable;

import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * The common part of the locations: listing children and building tree paths.
 */
public abstract class AbstractLocation implements IOLocation
{
	/**
	 * Lists the children into destination; the work stops when cancellable is cancelled.
	 */
	protected abstract void listChildren2(WatchableVector destination, BasicCancellable cancellable);

	public void listChildren(WatchableVector dest, Cancellable cancellable)
	{
		if (cancellable instanceof BasicCancellable)
		{
			listChildren2(dest, (BasicCancellable) cancellable);
			return;
		}
		final BasicCancellable c = new BasicCancellable();
		ChangeListener l = null;
		if (cancellable != null)
		{
			if (cancellable.isCancelled()) return;
			l = new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					c.cancel();
				}
			};
			cancellable.addCancelListener(l);
		}
		try
		{
			listChildren2(dest, c);
		}
		finally
		{
			c.finish();
			if (cancellable != null) cancellable.removeCancelListener(l);
		}
	}

	public int contains(String name)
	{
		IOLocation child;
		try
		{
			child = getChild(name);
		}
		catch (IOException e)
		{
			return -1;
		}
		if (child == null || !child.exists()) return -1;
		return child.isDirectory() ? 0 : 1;
	}

	public TreePath getTreePath(boolean stringsOnly)
	{
		Vector v = new Vector();
		IOLocation loc = this;
		while (loc != null)
		{
			v.add(0, stringsOnly ? (Object) loc.getName() : loc);
			loc = loc.getParent();
		}
		return new TreePath(v.toArray());
	}

	/** The look and feel's folder or file icon. */
	public Icon getIcon(Component c)
	{
		return UIManager.getIcon(isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
	}

	public IOLocationGroup getGroup()
	{
		return null;
	}

	/** Locations are equal when they are of the same class and have the same path. */
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass()) return false;
		return getPath().equals(((IOLocation) obj).getPath());
	}

	public int hashCode()
	{
		return getPath().hashCode();
	}

	public String toString()
	{
		return getPath();
	}
}
