package com.obberex.swing.io;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Keeps the icons of the locations a pane shows, so each is looked up once. A failure is
 * handed to the exception handlers as an ActionEvent whose source is the Throwable.
 */
public class GraphicCache
{
	Hashtable icons = new Hashtable();

	Vector exceptionHandlers = new Vector();

	public Icon getIcon(IOLocation loc)
	{
		Icon icon = (Icon) icons.get(loc);
		if (icon != null) return icon;
		try
		{
			icon = loc.getIcon(null);
		}
		catch (RuntimeException e)
		{
			fireException(e);
			return null;
		}
		if (icon != null) icons.put(loc, icon);
		return icon;
	}

	/** Forgets the icons, so they are looked up again. */
	public void clear()
	{
		icons.clear();
	}

	public void addExceptionHandler(ActionListener l)
	{
		if (!exceptionHandlers.contains(l)) exceptionHandlers.add(l);
	}

	public void removeExceptionHandler(ActionListener l)
	{
		exceptionHandlers.remove(l);
	}

	protected void fireException(Throwable t)
	{
		ActionEvent e = new ActionEvent(t, 0, "exception");
		Object[] l = exceptionHandlers.toArray();
		for (int a = 0; a < l.length; a++)
			((ActionListener) l[a]).actionPerformed(e);
	}
}
