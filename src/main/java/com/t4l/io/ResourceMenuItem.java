/*
 * A localized menu item whose target, a URL or a file name, is looked up in its Strings by key.
 * updateLocale resolves that target again and can enable the item only when the target is
 * available. A click goes through the shared actionListener to openResource. openResource, on a
 * new thread, tries the URL, then the file found by MiscIO.findFile, and then dialogs that let the
 * user locate the file or open a backup URL.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * A menu item that has one or more file locations mapped to it. It can
 * disable itself if none of its resources are available.
 */
public class ResourceMenuItem extends LocalizedMenuItem {

  /**
   * Opens the item's URL or file, asking the user for help if neither
   * can be opened.
   */
  protected static void openResource( ResourceMenuItem src ) {

    // file is a field of this local class so that the Runnables below can set it and run can read
    // it afterwards.
    class OpenThread extends Thread {

      public void run() {

        // The URL is tried first; if it opens, the file lookup and dialogs are skipped.
        URL url = src.getURL();
        if( url != null && OSTricks.openURL( url ) )
          return;

        String fileName = src.getFileName();
        file = MiscIO.findFile( fileName, System.err );
        if( file != null && OSTricks.openFile( file ) )
          return;

        Window dialogParent = WindowManager.getForemostWindow();

        // The backup string becomes a URL only if getURL accepts it. Otherwise the dialog without
        // the online option is shown.
        url = getURL( src.getStrings().get( src.backupURLKey ) );

        // The same key is built for each file name and passed to showDialog; choosing Cancel
        // removes it from PreferenceManager.roaming.
        String key = "resouceMenuItem.findFile:" + fileName;

        if( url != null ) {
          String[] options = {
              Strings.Get( "ResourceMenuItem.Cancel" ),
              Strings.Get( "ResourceMenuItem.LocateFile" ),
              Strings.Get( "ResourceMenuItem.GoOnline" )
          };
          // The return value indexes options: 0 is Cancel, 1 is Locate File and 2 is Go Online.
          // The message embeds the Locate File label.
          int c = MessageDialog.showDialog( dialogParent,
              Strings.Get( "ResourceMenuItem.DialogTitle" ),
              MessageDialog.WARNING_ICON,
              Strings.Get( "ResourceMenuItem.MissingFile1" ) + fileName +
              Strings.Get( "ResourceMenuItem.MissingFile2" ) + options[ 1 ] +
              Strings.Get( "ResourceMenuItem.MissingFile3" ),
              null, options, null,
              key,
              null, true );
          if( c == 0 )
            PreferenceManager.roaming.remove( key );
          else if( c == 1 ) {
            // The file dialog runs on the event dispatch thread. invokeAndWait blocks this thread
            // until the user is done, so file is set before it is checked below. Exceptions are
            // swallowed, which leaves file unchanged.
            Runnable r = new Runnable() {
              public void run() {
                file = MiscFileDialog.letUserLocateFile( dialogParent, fileName );
              }
            };

            if( SwingUtilities.isEventDispatchThread() ) r.run();
            else {
              try {
                SwingUtilities.invokeAndWait( r );
              } catch( Exception e ) {
              }
            }

            if( file != null ) OSTricks.openFile( file );
          } else if( c == 2 && OSTricks.openURL( url ) ) return;

        } else { // url == null

          // Without a backup URL, only choice 0, Locate File, acts; OK just closes the dialog.
          String[] options = {
              Strings.Get( "ResourceMenuItem.LocateFile" ),
              Strings.Get( "ResourceMenuItem.OK" )
          };

          int c = MessageDialog.showDialog( dialogParent,
              Strings.Get( "ResourceMenuItem.DialogTitle" ),
              MessageDialog.WARNING_ICON,
              Strings.Get( "ResourceMenuItem.FileMissing1" ) +
              fileName + Strings.Get( "ResourceMenuItem.FileMissing2" ) +
              options[ 0 ] +
              Strings.Get( "ResourceMenuItem.FileMissing3" ),
              null, options, null,
              key,
              null, true );

          if( c == 0 ) {

            Runnable r = new Runnable() {
              public void run() {
                file = MiscFileDialog.letUserLocateFile( dialogParent, fileName );
              }
            };

            if( SwingUtilities.isEventDispatchThread() ) r.run();
            else {
              try {
                SwingUtilities.invokeAndWait( r );
              } catch( Exception e ) {
              }
            }

            if( file != null ) OSTricks.openFile( file );

          }
        }
      }

      File file;
    }

    ;

    // The work runs on a new thread, so openResource returns at once to the caller.
    OpenThread thread = new OpenThread();
    thread.start();
  }


  /**
   * One listener is shared by every instance and casts the event source, so it must only be
   * attached to ResourceMenuItem objects.
   */
  private static ActionListener actionListener = new ActionListener() {
    public void actionPerformed( ActionEvent e ) {
      openResource( (ResourceMenuItem) e.getSource() );
    }
  };

  /** Returns the top window of a component. */
 private static Frame getFrame( ResourceMenuItem src ) {
    // Returns null when the ancestor is not a Frame or there is none.
    Object obj = SwingUtilities.getWindowAncestor(src);
    if( obj instanceof Frame )
      return (Frame)obj;
    else
      return null;
  }

  boolean disableIfMissing = true;

  String fileName;
  URL url;


  public URL getURL() { return url; }
  public String getFileName() { return fileName; }

  /** Private constructor shared by the public constructors */
  private ResourceMenuItem( Strings strings, String itemKey ) {
    super( strings, itemKey );
    // Each instance registers the shared listener exactly once, here in the constructor that every
    // public constructor reaches.
    addActionListener( actionListener );
  }

  String fileNameKey, failsafeFileNameKey;

  /** The backup key will be used to specify a URL, tied to this key, if
   * the specified resource can not be found. */
  String backupURLKey;
  public void setBackupURLKey( String urlKey ) {
    this.backupURLKey = urlKey;
  }

  /**
   * Creates a localized item. This lookup works on URLS.
   */
  public ResourceMenuItem( Strings strings,
                           String menuItemNameKey,
                           String fileNameKey,
                           boolean disableIfMissing ) {
    this( strings, menuItemNameKey, fileNameKey, null, disableIfMissing );
  }

  public ResourceMenuItem( Strings strings,
                           String menuItemNameKey,
                           String fileNameKey ) {
    // This form passes false, so the item stays enabled even when its resource is missing.
    this( strings, menuItemNameKey, fileNameKey, null, false );
  }


  /**
   * Creates a localized item. This lookup works on URLS.
   */
  public ResourceMenuItem( Strings strings,
                           String menuItemNameKey,
                           String fileNameKey,
                           String failsafeFileNameKey,
                           boolean disableIfMissing ) {
    this( strings, menuItemNameKey );

    // The keys are stored before updateLocale is called, so the first resolution can use them.
    this.fileNameKey = fileNameKey;
    this.failsafeFileNameKey = failsafeFileNameKey;
    this.disableIfMissing = disableIfMissing;

    updateLocale( strings.getLocale() );
  }



  public void updateLocale( Locale l ) {
    super.updateLocale(l);

    // Without a fileNameKey nothing is resolved and the enabled state is left alone.
    if( fileNameKey != null ) {
      setResourceFromKey(fileNameKey);
      // The failsafe key is tried only if the primary target is unavailable. A primary file that
      // is missing, paired with a failsafe URL, leaves the URL in use.
      if( !isResourceAvailable() && failsafeFileNameKey != null ) {
        setResourceFromKey(failsafeFileNameKey);
      }
    if( disableIfMissing )
        setEnabled( isResourceAvailable() );
    }
  }

  /**
   * Any URL counts as available without being contacted. A file name counts only if
   * MiscIO.findFile returns an existing file.
   */
  private boolean isResourceAvailable() {
    if( url != null )
      return true;
    else if( fileName == null )
      return false;
    File theFile = MiscIO.findFile(fileName, null);
    return theFile != null && theFile.exists();
  }

  /** The key is localized, then sent to this object's url and fileName */
  private void setResourceFromKey( String key ) {
    if( key == null )
      return;

    String localizedResource = getStrings().get( key );
    URL localizedURL = getURL(localizedResource);

    // A localized string that parses as a URL becomes the URL; anything else is kept as a file
    // name.
    if( localizedURL != null )
      setURL( localizedURL );
    else
      setFileName( localizedResource );
  }


  /** Set a file name & nullify any existing url */
  public void setFileName( String fileName ) {
    // url and fileName are mutually exclusive: setting one clears the other.
    this.fileName = fileName;
    url = null;
  }

  /** Set a url & nullify any existing fileName */
  public void setURL( URL url ) {
    this.url = url;
    fileName = null;
  }

  private static String[] URLPrefixes = { "http:/", "https:/", "file:/", "mailto:" };

  public static URL getURL( String s ) {
    if( s == null ) return null;

    boolean likely = false;
    String s2 = s.toLowerCase();

    for( int idx=0; idx<URLPrefixes.length; idx++ )
      if( s2.startsWith(URLPrefixes[idx]) )
        likely = true;

    if( !likely ) return null;

    try {
      return new URL(s);
    }
    catch( MalformedURLException e ) {
      // A malformed URL is logged and null is returned, so setResourceFromKey treats the string as
      // a file name.
      ErrorManager.println(e);
    }

    return null;
  }
}
