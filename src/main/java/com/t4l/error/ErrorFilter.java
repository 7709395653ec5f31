/*
 * PrintStream wrapper that ErrorManager installs over System.out and System.err. Strings pass
 * straight to the wrapped stream. A Throwable given to println(Object) is printed and then routed
 * into ErrorManager.catchError, so the handlers and the error dialog see it.
 */
package com.t4l.error;

import com.t4l.DebuggerException;

import java.io.PrintStream;

class ErrorFilter extends PrintStream{

  PrintStream original;

  public ErrorFilter(PrintStream s){
    super(s);
    original = s;
  }

  public void print(String s) {
    original.print(s);
  }

  public void println(String s) {
    original.println(s);
  }

  public void println(Object s){
    // A DebuggerException is not echoed but is still passed to catchError below. If printing
    // throws, a trace of that failure is written instead, and a failure inside that falls back to
    // fixed text.
    if (s instanceof Throwable){
      try{
        if (!(s instanceof DebuggerException))
          original.println(s);
      }
      catch (Throwable ex){
        try{
          String s2 = com.t4l.error.ErrorManager.getStackTrace(ex);
          System.err.println("A serious error occurred.  A throwable was being reported, and when it was printed the console it threw another throwable:\n"+s2);
        }
        catch(Throwable t3){
          System.err.println("Three serious errors occurred; trying to describe the first two failed, so I'm giving up.");
        }
      }
      try{
        com.t4l.error.ErrorManager.catchError(original, (Throwable)s);
      }
      catch (Throwable t){
        // If a handler itself throws, a generic throwable is reported in its place.
        com.t4l.error.ErrorManager.catchError(original, new Throwable("An error occured."));
      }
    }
    else
      original.println(s);
  }
  public void print(Object obj){
    // A null object, or one whose toString returns null, prints the text null.
    if ((obj == null) ||
        (obj.toString() == null))
      original.print("null");
    else
      original.print(obj);
  }
}
