/*
 * Decides whether a throwable is worth offering for upload. reportThrowable, which the error
 * dialog calls, runs a shared instance. That instance returns false for DebuggerException or
 * NonReportableException, and for any throwable whose trace, its cause's trace or toString
 * contains an entry of ignoredList. Otherwise it returns true. Unlike in the other handlers, true
 * here means reportable, not claimed.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.NonReportableException;
import com.t4l.debug.Debugger;

public class ReportableErrorHandler implements ErrorHandler{

  static ReportableErrorHandler runtime = new ReportableErrorHandler();

  protected ReportableErrorHandler(){
  }

  /**
   * Null yields false, so a dialog with a message but no throwable offers send-log only when an
   * entry asked for it.
   */
  public static boolean reportThrowable(Throwable t){
    if (t == null)
      return false;
    return runtime.handleThrowable(null, t);
  }

  /**
   * Matching is a plain substring search against class names, frame names and message texts. The
   * array is public and not final, so it can be changed at runtime.
   */
  public static String[] ignoredList = new String[]{
    "com.t4l.error.NonReportedException",
    "com.t4l.io.FileLockedException",
    "com.t4l.OSTricks.openFile",
    "com.t4l.io.remote.RemoteConnectionException",
    "com.t4l.io.remote.RemoteException",
    "com.t4l.io.UnsupportedFileException",
    "The process cannot access the file because another process has locked a portion of the file",
    "at java.io.WinNTFileSystem.createFileExclusively",
    "Attempt to insert a node into itself",
    "com.t4l.action.LockedException",
    "java.io.UnsupportedEncodingException",
    "FTPException",
    "java.net.SocketTimeoutException",
    "There is not enough space on the disk",
    "Server returned HTTP response code:"
  };

  public boolean handleThrowable(Object src, Throwable t){
    String s = ErrorManager.getStackTrace(t);
    // Only one level of cause is appended, so phrases in deeper causes are not matched.
    if (t.getCause() != null){
      s = s+"\n"+ErrorManager.getStackTrace(t.getCause());
    }
    if ((t instanceof DebuggerException) ||
        (t instanceof NonReportableException)){
      if (Debugger.isDebugging())
        System.err.println("ReportableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
      return false;
    }
    String s2 = t.toString();
    for (int i = 0; i < ignoredList.length; i++){
      if ((s.indexOf(ignoredList[i]) != -1) || (s2.indexOf(ignoredList[i]) != -1)){
        System.err.println("ReportableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
        return false;
      }
    }
    return true;
  }
}
