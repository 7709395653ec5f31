/*
 * Holds key/value properties and calls stateChanged on each registered ChangeListener when a put
 * or remove alters the table; the event carries no key or value.
 */
package com.t4l.util;

import java.util.Properties;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Properties that tell their ChangeListeners when a value is put or removed.
 */
public class WatchableProperties extends Properties {
  private Vector changeListeners = new Vector();

  public void addChangeListener(ChangeListener l) {
    // A listener already registered is not added twice, so it is told once per change.
    if (!changeListeners.contains(l))
      changeListeners.add(l);
  }

  public void removeChangeListener(ChangeListener l) {
    changeListeners.remove(l);
  }

  protected void fireChangeListeners() {
    // Works on a copy, so a listener may add or remove listeners while being told.
    Object[] list = changeListeners.toArray();
    for (int i = 0; i < list.length; i++)
      ((ChangeListener)list[i]).stateChanged(new ChangeEvent(this));
  }

  public synchronized Object put(Object key, Object value) {
    Object old = super.put(key, value);
    // Putting a value equal to the present one fires nothing.
    if (old == null || !old.equals(value))
      fireChangeListeners();
    return old;
  }

  public synchronized Object remove(Object key) {
    Object old = super.remove(key);
    // Removing an absent key fires nothing.
    if (old != null)
      fireChangeListeners();
    return old;
  }
}
