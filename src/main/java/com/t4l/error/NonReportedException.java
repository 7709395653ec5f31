package com.t4l.error;

/**
 * Shown to the user; ReportableErrorHandler lists this class name, so no session log is offered.
 */
public class NonReportedException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public NonReportedException(String s) {
    super(s);
  }

  public NonReportedException(Throwable t) {
    super(t);
  }
}
