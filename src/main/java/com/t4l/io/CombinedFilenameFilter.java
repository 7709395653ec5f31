/*
 * Combines several filename filters into one that works as a Swing chooser filter, a java.io
 * FileFilter and a FilenameFilter. A file passes when any member accepts it. The fixed-count
 * constructors wrap their arguments in an array and hand it to the array constructor.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts what any one of its filters accepts.
 */
public class CombinedFilenameFilter 
    extends FileFilter 
    implements java.io.FileFilter, FilenameFilter {

  FilenameFilter[] array;

  String description;

  public CombinedFilenameFilter( FilenameFilter[] filters, String description ) {
    this.array = filters;
    this.description = description;
  }

  public CombinedFilenameFilter( FilenameFilter a, String description ) {
    this( new FilenameFilter[] {a}, description );
  }

  public CombinedFilenameFilter( FilenameFilter a, FilenameFilter b, String description ) {
    this( new FilenameFilter[] {a, b}, description );
  }

  public CombinedFilenameFilter( FilenameFilter a, FilenameFilter b, FilenameFilter c, String description ) {
    this( new FilenameFilter[] {a, b, c}, description );
  }

  public CombinedFilenameFilter( FilenameFilter a, FilenameFilter b, FilenameFilter c, FilenameFilter d, String description ) {
    this( new FilenameFilter[] {a, b, c, d}, description );
  }

  public String getDescription() {
    return description;
  }

  public boolean accept( File dir, String name ) {
    for( int idx = 0; idx < array.length; idx++ ) {
      // Null entries are skipped, so a null argument to a constructor simply counts as never
      // accepting. If no filter matches, the result is false.
      if( array[idx] != null && array[idx].accept(dir, name) ) return true;
    }
    return false;
  }

  public boolean accept( File file ) {
    // Splits the file into its parent folder and name. A file with no parent passes a null folder
    // to each filter.
    return accept( file.getParentFile(), file.getName() );
  }
}
