package com.t4l.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Stack;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A Vector that tells its ListDataListeners (and, when a TableModel is set, its
 * TableModelListeners) about every change, so it can back a JList or a table directly.
 */
public class WatchableVector extends Stack implements ListModel {
  private Vector listDataListeners = new Vector();
  private Vector tableModelListeners = new Vector();
  private TableModel tableModel;

  public WatchableVector() {
    super();
  }

  public int getSize() {
    return size();
  }

  public Object getElementAt(int index) {
    return get(index);
  }

  public void addListDataListener(ListDataListener l) {
    if (!listDataListeners.contains(l))
      listDataListeners.add(l);
  }

  public void removeListDataListener(ListDataListener l) {
    listDataListeners.remove(l);
  }

  public void addTableModelListener(TableModelListener l) {
    if (!tableModelListeners.contains(l))
      tableModelListeners.add(l);
  }

  public void removeTableModelListener(TableModelListener l) {
    tableModelListeners.remove(l);
  }

  /**
   * The model named as the source of the table events; with none, table listeners are not told.
   */
  public void setTableModel(TableModel model) {
    tableModel = model;
  }

  /**
   * Tells the listeners that the elements from index0 to index1 were added, removed or changed
   * (ListDataEvent.INTERVAL_ADDED, INTERVAL_REMOVED or CONTENTS_CHANGED).
   */
  public void fireListeners(int type, int index0, int index1) {
    ListDataEvent e = new ListDataEvent(this, type, index0, index1);
    Object[] list = listDataListeners.toArray();
    for (int i = 0; i < list.length; i++) {
      ListDataListener l = (ListDataListener)list[i];
      if (type == ListDataEvent.INTERVAL_ADDED)
        l.intervalAdded(e);
      else if (type == ListDataEvent.INTERVAL_REMOVED)
        l.intervalRemoved(e);
      else
        l.contentsChanged(e);
    }
    if (tableModel != null) {
      int tableType = TableModelEvent.UPDATE;
      if (type == ListDataEvent.INTERVAL_ADDED)
        tableType = TableModelEvent.INSERT;
      else if (type == ListDataEvent.INTERVAL_REMOVED)
        tableType = TableModelEvent.DELETE;
      TableModelEvent te = new TableModelEvent(tableModel, Math.min(index0, index1),
          Math.max(index0, index1), TableModelEvent.ALL_COLUMNS, tableType);
      list = tableModelListeners.toArray();
      for (int i = 0; i < list.length; i++)
        ((TableModelListener)list[i]).tableChanged(te);
    }
  }

  /**
   * The form in which obj is stored and found: obj itself, unless a subclass wraps its elements.
   */
  protected Object key(Object obj) {
    return obj;
  }

  public synchronized boolean add(Object obj) {
    super.addElement(obj);
    fireListeners(ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1);
    return true;
  }

  public synchronized void addElement(Object obj) {
    add(obj);
  }

  public synchronized void insertElementAt(Object obj, int index) {
    super.insertElementAt(obj, index);
    fireListeners(ListDataEvent.INTERVAL_ADDED, index, index);
  }

  public synchronized boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  public synchronized boolean addAll(int index, Collection c) {
    if (c.size() == 0)
      return false;
    super.addAll(index, c);
    fireListeners(ListDataEvent.INTERVAL_ADDED, index, index + c.size() - 1);
    return true;
  }

  public synchronized Object set(int index, Object obj) {
    Object old = super.set(index, obj);
    fireListeners(ListDataEvent.CONTENTS_CHANGED, index, index);
    return old;
  }

  public synchronized void setElementAt(Object obj, int index) {
    set(index, obj);
  }

  public synchronized Object remove(int index) {
    Object old = super.remove(index);
    fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index);
    return old;
  }

  public synchronized void removeElementAt(int index) {
    remove(index);
  }

  public synchronized boolean removeElement(Object obj) {
    int index = indexOf(key(obj));
    if (index == -1)
      return false;
    remove(index);
    return true;
  }

  public boolean remove(Object obj) {
    return removeElement(obj);
  }

  public synchronized boolean removeAll(Collection c) {
    int size = size();
    boolean changed = super.removeAll(c);
    if (changed) {
      fireListeners(ListDataEvent.INTERVAL_REMOVED, 0, size - 1);
      if (size() > 0)
        fireListeners(ListDataEvent.INTERVAL_ADDED, 0, size() - 1);
    }
    return changed;
  }

  public synchronized void removeAllElements() {
    int size = size();
    super.removeAllElements();
    if (size > 0)
      fireListeners(ListDataEvent.INTERVAL_REMOVED, 0, size - 1);
  }

  public void clear() {
    removeAllElements();
  }

  public synchronized void replaceAll(Collection c) {
    replaceAll(c.toArray(), 0, c.size());
  }

  /**
   * Replaces the contents with length elements of the array, starting at start. Returns true
   * when the contents changed.
   */
  public synchronized boolean replaceAll(Object[] array, int start, int length) {
    Object[] newContents = new Object[length];
    for (int i = 0; i < length; i++)
      newContents[i] = key(array[start + i]);
    if (Arrays.equals(newContents, toArray()))
      return false;
    int oldSize = size();
    super.removeAllElements();
    for (int i = 0; i < newContents.length; i++)
      super.addElement(newContents[i]);
    fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, Math.max(oldSize, length) - 1);
    return true;
  }

  /**
   * Moves the given elements, in their order, so that the first of them is at index. Elements
   * that are not in this vector are ignored. Returns true when the order changed. The listeners
   * are not told of a move: one that sorts this vector whenever it is told would start over.
   */
  public synchronized boolean toIndex(Object[] obj, int index) {
    Vector moved = new Vector();
    Vector rest = new Vector(this);
    for (int i = 0; i < obj.length; i++) {
      if (rest.remove(key(obj[i])))
        moved.add(key(obj[i]));
    }
    index = Math.max(0, Math.min(index, rest.size()));
    rest.addAll(index, moved);
    if (rest.equals(this))
      return false;
    super.removeAllElements();
    super.addAll(rest);
    return true;
  }
}
