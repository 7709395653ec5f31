/*
 * Enumerates the given array in index order, using a cursor that nextElement advances past each
 * returned element.
 */
package com.t4l.util;

import java.util.Enumeration;

class ArrayEnumeration implements Enumeration
{
  public ArrayEnumeration(Object[] elements)
  {
    array = elements;
  }
  public boolean hasMoreElements()
  {
    return i < array.length;
  }

  public Object nextElement()
  {
    Object obj = array[i];
    i++;
    return obj;
  }

  int i = 0;
  Object[] array;
}
