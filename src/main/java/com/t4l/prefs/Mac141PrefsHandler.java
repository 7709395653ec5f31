/*
 * Adds and enables the macOS application Preferences menu item and forwards each choice of it to a
 * PreferenceHandler. After WindowManager.preparingDialog, it calls preferencesRequested on a new
 * thread. A FramePreferenceHandler whose frame is not foremost is skipped.
 */
package com.t4l.prefs;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.window.WindowManager;

public class Mac141PrefsHandler {

  public Mac141PrefsHandler(final PreferenceHandler p) throws Error {
    Application.getApplication().addPreferencesMenuItem();
    Application.getApplication().setEnabledPreferencesMenu(true);
    Application.getApplication().addApplicationListener(new ApplicationAdapter() {
      public void handlePreferences(ApplicationEvent e) {
        if (p instanceof FramePreferenceHandler) {
          if (!((FramePreferenceHandler)p).isForemost())
            return;
        }

        WindowManager.preparingDialog();
        Thread thread = new Thread() {
          public void run() {
            p.preferencesRequested();
          }
        };

        thread.start();
        // The event is marked handled at once, while the handler may still be running on its own
        // thread.
        e.setHandled(true);
      }
    });
  }
}
