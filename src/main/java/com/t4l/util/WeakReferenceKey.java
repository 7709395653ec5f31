package com.t4l.util;

import java.lang.ref.WeakReference;

/**
 * A weak reference that can be used as a key or list element: two keys are equal when they refer
 * to the same object, so a new key finds the entry made by an earlier one.
 */
public class WeakReferenceKey extends WeakReference {
  private final int hash;

  public WeakReferenceKey(Object referent) {
    super(referent);
    hash = System.identityHashCode(referent);
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof WeakReferenceKey))
      return false;
    Object o = get();
    return o != null && o == ((WeakReferenceKey)obj).get();
  }

  public int hashCode() {
    return hash;
  }
}
