package com.t4l.prefs;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * Only notifies the listener when the frame supplied in the constructor is foremost.
 */
public class FramePreferenceHandler implements PreferenceHandler {

  /**
   * Open frames that already carry the shared listener, so adding several handlers for one frame
   * registers it once.
   */
  private static Vector frames = new Vector();

  private static Window foremost = null;

  public boolean isForemost() {
    return f == foremost;
  }

  /**
   * One listener shared by all frames. It records the most recently activated window for every
   * handler.
   */
  private static WindowListener windowListener = new WindowAdapter() {
    public void windowActivated(WindowEvent e) {
      foremost = e.getWindow();
      if (!frames.contains(foremost)) {
        frames.add(foremost);
      }
    }

    public void windowClosed(WindowEvent e) {
      Window w = e.getWindow();
      frames.remove(w);
      if (foremost == w) {
        foremost = null;
      }
    }
  };

  private ActionListener l;

  private Frame f;

  public FramePreferenceHandler(Frame f, ActionListener l, boolean makeForemostNow) {
    this.f = f;
    this.l = l;
    if (!frames.contains(f)) {
      f.addWindowListener(windowListener);
      frames.add(f);
    }
    // Lets the frame count as foremost before any activation event arrives.
    if (makeForemostNow) {
      foremost = f;
    }
  }

  public void preferencesRequested() {
    // Only the handler for the foremost frame fires. The event source is the listener itself, with
    // id 0.
    if (foremost == f) {
      l.actionPerformed(new ActionEvent(l, 0, "preferencesSelected"));
    }
  }

}
