/*
 * Last-resort handler that turns a throwable into a short message for the user, prints it to the
 * error stream and queues an error dialog. It returns true on every path, so it claims whatever
 * reaches it. ErrorManager registers it first, and catchError asks handlers from newest to oldest,
 * so it runs only when no later handler claimed the throwable.
 */
package com.t4l.error;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.util.Strings;

import java.util.MissingResourceException;

class DefaultErrorHandler implements ErrorHandler{

  public boolean handleThrowable(Object source, Throwable t){
    if (t instanceof UserCancelledException)
      return true;
    if (t instanceof Exception)
      if ("Stack trace".equals(t.getMessage()))
        return true;
    
    // Falls back from the localized message to the plain message and then to toString, so message
    // is non-null before the type checks below.
    String message = t.getLocalizedMessage();
    if (message == null)
      message = t.getMessage();
    if (message == null)
      message = t.toString();
    if (message == null)
      message = "";

    if (t instanceof MissingResourceException)
      message = Strings.Get("UserFriendlyErrorHandler.MissingResource");
    else if (t instanceof OutOfMemoryError)
      message = Strings.Get("UserFriendlyErrorHandler.MemoryError");
    else if (t instanceof ArithmeticException)
      message = "";
    else if ((t instanceof ClassCastException) ||
             (t instanceof TechnicalException) ||
             (t instanceof NullPointerException))
      message = "";
    else{
      // A message that parses as an integer means nothing to the user, so it is blanked. A null or
      // non-numeric message makes parseInt throw, and the text is kept; e.g. a message of "42"
      // becomes empty and later the unknown-error string.
      try{
        String s = t.getMessage();
        Integer.parseInt(s);
        message = "";
      }
      catch (Exception ex){
      }
    }
    // A message starting with java that loads as a class name is blanked as well.
    if (message.startsWith("java")){
      try{
        Class.forName(message);
        message = "";
      }
      catch (Exception ex){
      }
    }
    if ((message == null) ||
        (message.length() == 0))
      message = Strings.Get("unknownError");

    if (message == null)
      message = "";
    System.err.println(message);
    // Errors, unlike Exceptions, are shown as fatal, which adds the save-and-exit warning to the
    // dialog.
    com.t4l.error.ErrorManager.showErrorDialog(t, message, (t instanceof Error));

    if (t instanceof Error){
      System.err.println("Intercepted at:");
      Thread.dumpStack();
    }
    return true;
  }
}
