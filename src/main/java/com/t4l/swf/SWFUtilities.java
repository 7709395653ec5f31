package com.t4l.swf;

import com.t4l.io.SuffixFileFilter;

/**
 * Helpers for Flash (SWF) files.
 */
public class SWFUtilities {
  static SuffixFileFilter filter;

  /**
   * Accepts Flash movies.
   */
  public static synchronized SuffixFileFilter getFilenameFilter() {
    if (filter == null)
      filter = new SuffixFileFilter("swf");
    return filter;
  }
}
