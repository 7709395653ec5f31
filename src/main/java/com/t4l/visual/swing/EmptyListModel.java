/*
 * A ListModel with no elements: its size is zero, getElementAt returns null, and listeners are
 * ignored.
 */
package com.t4l.visual.swing;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

class EmptyListModel implements ListModel
{
	public void addListDataListener(ListDataListener l)
	{}
	public Object getElementAt(int index)
	{return null;}
	public int getSize()
	{return 0;}
	public void removeListDataListener(ListDataListener l)
	{}
}
