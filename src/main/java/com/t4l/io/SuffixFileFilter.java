package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Sorts out all files lacking one of the specified suffixes. Note
 * this filter accepts all directories except for bundles.
 */
public class SuffixFileFilter 
    extends FileFilter 
    implements java.io.FileFilter, FilenameFilter {

  /**
   * Matched case-insensitively, without the dot.
   */
  String[] suffixes;

  String description = null;

  public SuffixFileFilter( String suffix ) {
    this( new String[]{suffix} );
  }

  public SuffixFileFilter( String[] acceptedSuffixes ) {
    this.suffixes = acceptedSuffixes;
  }

  /**
   * A SUFFIX filter that returns a custom description.
   */
  public SuffixFileFilter( String[] acceptedSuffixes, String description ) {
    this( acceptedSuffixes );
    this.description = description;
  }

  /** Return a generic description, such as "txt, rtf Files". */
  public String getDescription(){
    if( description != null )
      return description;
    if( suffixes == null || suffixes.length == 0 ) return "";
    String d = suffixes[0];
    for( int idx=1; idx<suffixes.length; idx++ ) {
      d = d + ", " + suffixes[idx];
    }
    return d + " Files";
  }

  public boolean accept( File file, String name ) {
    return accept( new File(file, name) );
  }

  /**
   * Directories that are not bundles always pass, so a chooser can still navigate into them.
   */
  public boolean accept( File file ) {
    if( file.isDirectory() ) {
      return !MiscFile.isBundle(file);
    }
    return acceptsExtension( MiscIO.getSuffix(file.getName()) );
  }

  /** Tests to see if the extension (without the dot) is one of the accepted suffixes */
  public boolean acceptsExtension( String extension ){
    for( int idx = 0; idx < suffixes.length; idx++ ) {
      if( suffixes[idx].equalsIgnoreCase(extension) ) return true;
    }
    return false;
  }
}
