package com.t4l.util;

/**
 * A WatchableVector that holds its elements weakly. An element that has been collected reads as
 * null.
 */
public class WatchableWeakStack extends WatchableVector {
  protected Object key(Object obj) {
    return new WeakReferenceKey(obj);
  }

  public synchronized boolean add(Object obj) {
    return super.add(new WeakReferenceKey(obj));
  }

  public synchronized Object get(int index) {
    Object element = super.get(index);
    if (element instanceof WeakReferenceKey)
      return ((WeakReferenceKey)element).get();
    return element;
  }

  public synchronized Object elementAt(int index) {
    return get(index);
  }

  public boolean contains(Object obj) {
    return super.contains(new WeakReferenceKey(obj));
  }
}
