/*
 * Combines several java.io file filters into one that works both as a Swing chooser filter and as
 * a java.io filter, accepting a file when any member accepts it.
 */
package com.t4l.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts what any one of its file filters accepts.
 */
public class CombinedFileFilter 
    extends FileFilter 
    implements java.io.FileFilter {

  java.io.FileFilter[] array;

  String description;

  public CombinedFileFilter( java.io.FileFilter[] filters, String description ) {
    this.array = filters;
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public boolean accept( File file ) {
    // Stops at the first filter that accepts. An empty array accepts nothing.
    for( int idx = 0; idx < array.length; idx++ ) {
      if( array[idx].accept(file) ) return true;
    }
    return false;
  }
}
