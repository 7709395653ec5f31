package com.t4l.error;

/**
 * One queued message for the shared error dialog.
 */
class ErrorHolder {
  final Throwable t;
  final String[] msg;
  final boolean includeSubmitButton;

  ErrorHolder(Throwable t, String[] msg, boolean includeSubmitButton) {
    this.t = t;
    this.msg = msg;
    this.includeSubmitButton = includeSubmitButton;
  }
}
