package com.t4l.util;

/**
 * Splits text at white space, like java.util.StringTokenizer.
 */
public class StringTokenizer extends java.util.StringTokenizer {
  public StringTokenizer(String s) {
    super(s);
  }
}
