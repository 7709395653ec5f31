package com.obberex.swing.io;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The locations selected in a location pane.
 */
public class IOSelectionModel
{
	boolean multipleSelection;

	IOLocation[] selection = new IOLocation[0];

	Vector listeners = new Vector();

	/**
	 * @param multipleSelection whether several locations may be selected at once
	 */
	public IOSelectionModel(boolean multipleSelection)
	{
		this.multipleSelection = multipleSelection;
	}

	public IOLocation[] getSelection()
	{
		return selection.clone();
	}

	/**
	 * Selects the locations given; without multiple selection only the first is kept.
	 */
	public void setSelection(IOLocation[] locs)
	{
		if (locs == null) locs = new IOLocation[0];
		if (!multipleSelection && locs.length > 1) locs = new IOLocation[] { locs[0] };
		if (java.util.Arrays.equals(locs, selection)) return;
		selection = locs.clone();
		ChangeEvent e = new ChangeEvent(this);
		Object[] l = listeners.toArray();
		for (int a = 0; a < l.length; a++)
			((ChangeListener) l[a]).stateChanged(e);
	}

	public void addChangeListener(ChangeListener l)
	{
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}
}
