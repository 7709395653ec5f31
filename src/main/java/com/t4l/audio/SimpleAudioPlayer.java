package com.t4l.audio;

import com.t4l.OSTricks;
import com.t4l.ds.DSMiddleMan;
import com.t4l.ds.SimpleDSAudioPlayer;
import com.t4l.io.UnsupportedFileException;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base for file players. Subclasses implement playback and call fireChangeListeners when their
 * playing state changes. The static methods pick a backend for a file.
 */
public abstract class SimpleAudioPlayer {

  Vector listeners = new Vector();

  protected File file;

  /** Tries the DirectShow, QuickTime, MIDI and JLayer players in turn
   * and returns the first one that loads the file.
   * **/
  public static SimpleAudioPlayer getAudioPlayer(File file)
      throws Throwable {

    SimpleAudioPlayer ap = null;

    // This holds the first exception thrown by a backend. A later QuickTime, MIDI or JLayer success clears
    // it.
    Throwable loadException = null;

    //DirectShow is tried first.

    if (ap == null && DSMiddleMan.isDSJavaWorking()
        && SimpleDSAudioPlayer.supportsFile(file)) {
      try {
        ap = new SimpleDSAudioPlayer(file);
      } catch (Exception e) {
        loadException = e;
      }
    }

    if (ap == null && QTMiddleMan.isQTJavaWorking()
        && SimpleQTAudioPlayer.supportsFile(file)) {
      try {
        ap = new SimpleQTAudioPlayer(file);
        loadException = null;
      } catch (Exception e) {
        if (loadException == null)
          loadException = e;
      }
    }

    if (ap == null && SimpleMIDIAudioPlayer.supportsFile(file))
      try {
        ap = new SimpleMIDIAudioPlayer(file);
        loadException = null;
      } catch (Exception e) {
        if (loadException == null)
          loadException = e;
      }

    // JLayer is probed by reflection. Any Throwable, including a missing class, is swallowed, so
    // this backend is simply skipped.
    if (ap == null)
      try {
        Class basicPlayer = Class.forName("com.t4l.audio.SimpleJLayerAudioPlayer");
        // The java.io.File class is looked up once and cached in fileClass.
        Method m = basicPlayer.getMethod("supportsFile", new Class[] { fileClass == null ? fileClass = classFor("java.io.File") : fileClass });
        boolean exists = (Boolean) m.invoke((Object) null, new Object[] { file });
        if (exists) {
          ap = new SimpleJLayerAudioPlayer(file);
          loadException = null;
        }
      } catch (Throwable e) {
      }

    // With no player at all, the unsupported-file error replaces any earlier backend exception.
    if (ap == null) {
      /*
       * No player could load the file, so report it as unsupported.
       */
      loadException = new UnsupportedFileException(Strings.Get("ApplicationFrame.UnsupportedFileMessage")
          + file + "\"");

    }

    if (loadException != null)
      throw loadException;

    return (ap);

  }
  
  // Cached java.io.File class for the reflective supportsFile lookup.
  static Class fileClass;

  public static FilenameFilter getFileFilter() {
    return new SimpleAudioPlayerFileFilter();
  }

  /**
   * A null, directory, missing or unreadable file is rejected before any backend is asked. Here
   * JLayer is asked first, and DirectShow is asked only on Windows.
   */
  public static boolean supportsFile(File file) {
    if (file == null  || file.isDirectory() || file.exists() == false || file.canRead() == false) {
      return false;
    }

    /*
     * If the user has JLayer, then support all of the
     * formats BasicPlayer does.
     */
    try {
      Class basicPlayer = Class.forName("com.t4l.audio.SimpleJLayerAudioPlayer");
      Method m = basicPlayer.getMethod("supportsFile", new Class[] { fileClass == null ? fileClass = classFor("java.io.File") : fileClass });

      boolean exists = (Boolean) m.invoke((Object) null, new Object[] { file });
      if (exists) {
        return (true);
      }
    } catch (Throwable e) {
    }

    if (OSTricks.usingWindows && SimpleDSAudioPlayer.supportsFile(file)) {
      return (true);
    }

    /**
     * If the user has the QuickTime Java API installed,
     * we can support everything that QT does.
     */
    if (QTMiddleMan.isQTJavaWorking()) {
      if (SimpleQTAudioPlayer.supportsFile(file)) {
        return (true);
      }
    }
    if (SimpleMIDIAudioPlayer.supportsFile(file))
      return (true);

    /**
     * If we didn't support the above, then we don't support it at all.
     */
    return (false);
  }

  /** Listeners will get fired a ChangeEvent when the player starts or stops.  A listener
   * that is already on the list is not added again. */
  public void addChangeListener(ChangeListener cl) {
    // Duplicates are ignored, as judged by equals().
    if (!listeners.contains(cl))
      listeners.add(cl);
  }

  public void removeChangeListener(ChangeListener cl) {
    listeners.remove(cl);
  }

  public void removeAllChangeListeners() {
    listeners.clear();
  }

  /**
   * Fires a ChangeEvent to all those people listening to this
   * object.  Typically implemented in play/stop and usually
   * when a state of a player (isPlaying()==true) changes.
   */
  public void fireChangeListeners() {
    ChangeEvent evt = new ChangeEvent(this);
    // Listeners run synchronously on the calling thread, in the order they were added.
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((ChangeListener) ls[i]).stateChanged(evt);
    }

  }

  /**
   * Sets a new file and may throw an exception, for instance
   * if a subclass can't open the file.
   */
  public void setFile(File file) throws Exception {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  /**
   * Without a file this throws NullPointerException. Otherwise play() runs on a new thread named
   * after the file, so start() returns at once. Exceptions from play() are only printed.
   */
  public void start() throws Exception {
    if (file == null) {
      throw new NullPointerException();
    }
    Thread t = new Thread("Playing \"" + file.getName() + "\"") {
      public void run() {
        try {
          play();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    t.start();

  }

  /**
   * Plays a file, and fires start/stop messages to anyone subscribing.  The subscription
   * utility is managed by the abstract class
   */
  public abstract void play() throws Exception;

  /**
   * Stops playback of the current file, and fires start/stop messages to anyone subscribing.  The subscription
   * utility is managed by the abstract class
   */
  public abstract void stop() throws Exception;

  /** Returns true if the audio sample is still playing, false if not.  Subclasses are responsible
   * for determining what it means to be "playing" and "stopped". */
  public abstract boolean isPlaying();

  public abstract void dispose() throws Exception;

  /** Volume from 0 to 1, reflecting 0% to 100% volume *
   */
  public abstract float getVolume();

  public abstract void setVolume(float vol);

  static Class classFor(String className){
    try {
    return (Class.forName(className));
    } catch (ClassNotFoundException e) {
      // A missing class becomes an Error with the lookup failure as its cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

}
