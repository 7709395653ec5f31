package com.t4l.doc;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.util.List;

/**
 * Hands the files the Finder asks to open to a DocumentOpener, through the desktop's open-file
 * handler. Used where the com.apple.eawt application listener is not available.
 */
public class Mac131DocumentHandler {
  public Mac131DocumentHandler(final DocumentOpener opener) throws Error {
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
      throw new UnsupportedOperationException("Opening files from the desktop is not supported.");
    }
    Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandler() {
      public void openFiles(OpenFilesEvent e) {
        List files = e.getFiles();
        for (int i = 0; i < files.size(); i++) {
          opener.openDocument((java.io.File)files.get(i));
        }
      }
    });
  }
}
