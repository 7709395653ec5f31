/*
 * Cancelling is passed up to the parent monitor. This monitor counts as cancelled or done when
 * either it or its parent is.
 */
package com.t4l.swing;

public class CancellationProxyFeedbackMonitor extends SimpleFeedbackMonitor {
  FeedbackMonitor parent;

  public CancellationProxyFeedbackMonitor(FeedbackMonitor p) {
    parent = p;

  }

  public void cancel() {
    super.cancel();
    if (parent != null)
      parent.cancel();
  }

  public boolean isCancelled() {
    return super.isCancelled() || (parent != null && parent.isCancelled());
  }
  public boolean isDone() {
    return super.isDone() || (parent != null && parent.isDone());
  }
}
