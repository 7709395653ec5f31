/*
 * Handles an UnsatisfiedLinkError whose message mentions getDefaultPrinterName: it claims the
 * error and posts a DisruptEvent to the system event queue. When that event's getSource is later
 * called from a stack that includes dispatchEvent, it schedules an error dialog with the message
 * and throws ThreadDeath, which ErrorManager.catchError drops without a report. Any other
 * throwable returns false and goes on to older handlers.
 */
package com.t4l.error;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

public class UnsatisfiedLinkPrintBugHandler implements ErrorHandler{
  public boolean handleThrowable(Object src, Throwable t){
    if (!(t instanceof UnsatisfiedLinkError))
      return false;
    String message = t.getMessage();
    if (message != null && message.contains("getDefaultPrinterName")){
      disruptEventQueue("An error occurred while printing.");
      return true;
    }
    return false;
  }

  /**
   * The event uses id 0 and carries the message; the message is shown only from the dispatching
   * getSource call.
   */
  public static void disruptEventQueue(String errorMessage){
    EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
    eq.postEvent(new DisruptEvent(eq, 0, errorMessage));
  }

  /**
   * A plain AWTEvent subclass; every override except getSource only delegates to AWTEvent.
   */
  static class DisruptEvent extends AWTEvent{
    String errorMessage;
    private DisruptEvent(Object source, int id, String errorMessage){
      super(source, id);
      this.errorMessage = errorMessage;
    }

    protected void consume(){
      super.consume();
    }

    public int getID(){
      return super.getID();
    }

    //When queried while being dispatched, shows the error message and aborts the dispatch thread.
    public Object getSource(){
      // Detects dispatch by searching a freshly rendered stack trace for dispatchEvent; any other
      // caller gets the normal source.
      String s = com.t4l.error.ErrorManager.getStackTrace();
      if (s.indexOf("dispatchEvent") != -1){
        if (errorMessage != null){
          Runnable showError = new Runnable(){
            public void run(){
              com.t4l.error.ErrorManager.showErrorDialog(errorMessage);
            }
          };
          // The dialog is scheduled for later because the current dispatch is about to be aborted.
          SwingUtilities.invokeLater(showError);
        }
        throw new ThreadDeath();
      }
      else
        return super.getSource();
    }

    protected boolean isConsumed(){
      return super.isConsumed();
    }

    public String paramString(){
      return super.paramString();
    }

    public void setSource(Object newSource){
      super.setSource(newSource);
    }

    public String toString(){
      return super.toString();
    }
  }
}
