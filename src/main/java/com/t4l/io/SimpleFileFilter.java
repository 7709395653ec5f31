/*
 * Wraps a FilenameFilter as a Swing FileFilter; the File form of accept splits the file into its
 * parent folder and name for the wrapped filter.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Shows a FilenameFilter in a file chooser under the given description. Directories always pass.
 */
public class SimpleFileFilter extends FileFilter implements FilenameFilter {

  /**
   * Must not be null, since both accept methods call it unchecked.
   */
  FilenameFilter filter;

  String description;

  public SimpleFileFilter( FilenameFilter filter, String description ) {
    this.filter = filter;
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public boolean accept( File dir, String name ) {
    return filter.accept(dir, name);
  }

  public boolean accept( File file ) {
    if( file.isDirectory() ) return true;
    return filter.accept(file.getParentFile(), file.getName());
  }
}
