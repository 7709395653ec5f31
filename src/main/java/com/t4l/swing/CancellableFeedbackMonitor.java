/*
 * Cancelling also cancels the wrapped Cancellable. When one is set, the cancelled state comes from
 * it alone rather than this monitor.
 */
package com.t4l.swing;

import com.t4l.Cancellable;

public class CancellableFeedbackMonitor extends SimpleFeedbackMonitor {
  Cancellable cancellable;
  
  public CancellableFeedbackMonitor(Cancellable c) {
    cancellable = c;
  }
  
  public void cancel() {
    super.cancel();
    if (cancellable != null)
      cancellable.cancel();
  }
  
  public void setCancellable(Cancellable c) {
    cancellable = c;
  }
  
  public boolean isCancelled() {
    if(cancellable != null)
    {
      return cancellable.isCancelled();
    }
    return super.isCancelled();
  }
}
