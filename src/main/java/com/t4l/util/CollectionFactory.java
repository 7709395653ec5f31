package com.t4l.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the collections the document model keeps its attributes in.
 */
public class CollectionFactory {
  public static Map getHashMap() {
    return new HashMap();
  }
}
