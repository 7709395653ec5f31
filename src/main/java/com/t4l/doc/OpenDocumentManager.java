/*
 * Accepts one DocumentOpener per runtime and attaches it to the platform's document-open handler.
 * On a Mac it tries Mac141DocumentHandler and then Mac131DocumentHandler, stopping at the first
 * whose construction does not throw. On other systems nothing further is done with the opener.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;

import java.util.Vector;

public class OpenDocumentManager {
  public static boolean debugging = false;

  private static Vector pendingFiles;
  
  public static void addDocumentOpener(Class objectType) {
    addDocumentOpener(null, objectType);
  }
  
  /**
   * A class lacking the constructor ClassDocumentOpener needs causes the NoSuchMethodException to
   * be logged and rethrown as a RuntimeException.
   */
  public static void addDocumentOpener(Registrar registrar, Class objectType) {
    try {
      ClassDocumentOpener opener = new ClassDocumentOpener(registrar, objectType);
      addDocumentOpener(opener);
    } catch (NoSuchMethodException e) {
      ErrorManager.println(e);
      throw new RuntimeException("To use this method, the class you provide must have a constructor that takes an array of files.");
    }
  }
  
  private static String stackTraceOfFirstOpener = null;
  public static void addDocumentOpener(DocumentOpener opener) {
    // The saved stack trace also serves as the registered flag. It is set before any handler is
    // tried, so even an opener that no handler accepted blocks later registrations.
    if (stackTraceOfFirstOpener != null) {
      System.err.println("Here is a stack trace of when the first DocumentOpener was added:\n" + stackTraceOfFirstOpener);
      throw new IllegalStateException("Only one DocumentOpener can be added per runtime; a DocumentOpener was already added.");
    } else {
      stackTraceOfFirstOpener = ErrorManager.getStackTrace();
    }
    
    if (OSTricks.usingMac) {
      try {
        new Mac141DocumentHandler(opener);
        return;
      }
      catch (Throwable e) {}

      try {
        new Mac131DocumentHandler(opener);
        return;
      }
      catch (Throwable e) {}
    }
  }
}
