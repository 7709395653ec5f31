package com.obberex.swing.io;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The folders visited in a location pane, with the current one. Like a web browser's history,
 * it steps back, and a new step drops what lay ahead.
 */
public class LocationHistory
{
	Vector list = new Vector();

	int index = -1;

	Vector listeners = new Vector();

	/** The current location, or null if none was visited yet. */
	public IOLocation getLocation()
	{
		if (index < 0) return null;
		return (IOLocation) list.get(index);
	}

	/**
	 * Makes loc the current location. The forward history is dropped, as in a browser.
	 */
	public void append(IOLocation loc)
	{
		if (loc == null || loc.equals(getLocation())) return;
		while (list.size() > index + 1)
			list.remove(list.size() - 1);
		list.add(loc);
		index++;
		fireChangeListeners();
	}

	/** Moves to the previous location, and returns it; null if there is none. */
	public IOLocation back()
	{
		if (index <= 0) return null;
		index--;
		fireChangeListeners();
		return getLocation();
	}

	public void addChangeListener(ChangeListener l)
	{
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}

	protected void fireChangeListeners()
	{
		ChangeEvent e = new ChangeEvent(this);
		Object[] l = listeners.toArray();
		for (int a = 0; a < l.length; a++)
			((ChangeListener) l[a]).stateChanged(e);
	}
}
