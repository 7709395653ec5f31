package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Sorts out all files lacking one of the specified prefixes. Note
 * this filter accepts all directories except for bundles.
 */
public class PrefixFileFilter 
    extends FileFilter 
    implements java.io.FileFilter, FilenameFilter {
    
  /**
   * Matched case-insensitively against the start of file names.
   */
  String[] prefixes;
  
  /** Return all of the prefixes for filters that include prefixes */
  public static String[] getPrefixes( Object filter ) {
    Vector v = new Vector();
    getPrefixes(filter, v);
    return (String[])v.toArray(new String[v.size()]);
  }

  /**
   * Walks nested combined filters depth-first and collects prefixes in first-seen order without
   * duplicates. Any other filter type adds nothing.
   */
  private static void getPrefixes( Object filter, Vector dest ){    
    if( filter instanceof PrefixFileFilter ) {
      PrefixFileFilter prefixFilter = (PrefixFileFilter)filter;
      
      for( int idx = 0; idx < prefixFilter.prefixes.length; idx++ )
        if( !dest.contains(prefixFilter.prefixes[idx]) )
          dest.add(prefixFilter.prefixes[idx]);
      
      
    } else if( filter instanceof CombinedFileFilter ) {
      CombinedFileFilter combinedFilter = (CombinedFileFilter)filter;
      for( int idx = 0; idx < combinedFilter.array.length; idx++ ) 
        getPrefixes(combinedFilter.array[idx], dest);
      
    } else if( filter instanceof CombinedFilenameFilter ) {
      CombinedFilenameFilter combinedNameFilter = (CombinedFilenameFilter)filter;
      for( int idx = 0; idx < combinedNameFilter.array.length; idx++ ) 
        getPrefixes(combinedNameFilter.array[idx], dest);
      
    } else {
      System.out.println("Missing filter: " + filter.getClass().getName());
      // not implemented
    }
  }
  
  
  

  /**
   * Same as passing a one-element array.
   */
  public PrefixFileFilter( String prefix ) {
    this( new String[]{prefix});
  }
  
  String description = null;
  /**
   * A PREFIX filter that returns a custom description.
   */
  public PrefixFileFilter( String[] acceptedPrefixes, String description ) {
    this( acceptedPrefixes );
    this.description = description;
  }
  
  public PrefixFileFilter( String[] acceptedPrefixes ) {
    this.prefixes = acceptedPrefixes;
  }
  
  

  /** Return a generic description. */
  public String getDescription(){
    if( description != null )
      return description;
    
    String d = "";
    
    // Joins prefixes with commas, e.g. {"a", "b"} gives "a, b Files". A null or empty array gives
    // "".
    if( prefixes != null && prefixes.length != 0 ) {
      if( prefixes.length == 1 ) return prefixes[0] + " Files";
      d = prefixes[0];
      for( int idx=1; idx<prefixes.length; idx++ ) {
        d = d + ", " + prefixes[idx];
      }
      d = d + " Files";
    }
    
    return d;
  }
  
  /** Return a simple list of the prefixes in this filter. */
  public String toString(){
    String s = "Prefixes: ";
    for( int idx=0; idx<prefixes.length; idx++ ) {
      if( idx == prefixes.length-1 ) s = s + prefixes[idx];
      else s = s + prefixes[idx] + ", ";
    }
    return s;
  }
  
  /**
   * FilenameFilter form: resolves the name against its directory and applies the same test.
   */
  public boolean accept( File file, String name ) {
    return accept( new File(file, name) );
  }
  
  /**
   * Directories that are not bundles always pass, so a chooser can still navigate into them.
   */
  public boolean accept( File file ) {
    
    
    // check if this file is a directory. If it is a bundle, do not accept it.
    if( file.isDirectory() ) {
      
      if( MiscFile.isBundle(file) ) return false;
      else                          return true;
    }
    
    // Both sides are lower-cased, so "README.txt" matches the prefix "read".
    String name = file.getName().toLowerCase();

    for( int idx = 0; idx < prefixes.length; idx++ ) {
      if( name.startsWith(prefixes[idx].toLowerCase()) ) return true;
    }
    
    return false;
  }

    /** Tests to see if the name starts with any of the accepted prefixes */
    public boolean acceptsPrefix( String name ){
        name = name.toLowerCase();
        for( int idx = 0; idx < prefixes.length; idx++ ) {
            if( name.startsWith(prefixes[idx].toLowerCase()) ) return true;
        }
        return false;
    }
}
