package com.t4l.error;

/**
 * Decides what happens to a throwable reported to the ErrorManager or a JobManager.
 */
public interface ErrorHandler {
  /**
   * @return true when the throwable was handled and no other handler should see it.
   */
  public boolean handleThrowable(Object source, Throwable t);
}
