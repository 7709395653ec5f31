/*
 * Registers a listener with the Apple eawt Application so that open-application, open-file and
 * reopen events pass their file name to a DocumentOpener as a File. An event without a file name
 * is passed on as null only while the static ALLOW_LAUNCH_WITH_NULL flag is set; otherwise it is
 * ignored.
 */
package com.t4l.doc;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.Tech4Learning;

import java.io.File;

public class Mac141DocumentHandler {
  public static boolean ALLOW_LAUNCH_WITH_NULL = false;

  public Mac141DocumentHandler(final DocumentOpener opener) throws Error {
    Application.getApplication().addApplicationListener( new ApplicationAdapter() {
      public void processEvent(ApplicationEvent e) {
        String s = e.getFilename();
        
        if (Tech4Learning.isDebugging()) {
          System.out.println("Mac141DocumentHandler.processEvent: " + s);
        }

        if (s != null) {
          File file = new File(s);
          opener.openDocument(file);
        }
        else if (ALLOW_LAUNCH_WITH_NULL) {
          opener.openDocument(null);
        }
      }

      public void handleOpenApplication(ApplicationEvent e) {
        processEvent(e);
      }
      
      public void handleOpenFile(ApplicationEvent e) {
        processEvent(e);
      }

      public void handleReOpenApplication(ApplicationEvent e) {
        processEvent(e);
      }
    }
    );

    if (Tech4Learning.isDebugging()) {
      System.out.println("Mac141DocumentManager initialized.");
    }
  }
}
