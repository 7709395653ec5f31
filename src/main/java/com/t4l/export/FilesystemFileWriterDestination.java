/*
 * Asks the user for a save file through a dialog given the pdf suffix, run via
 * MiscAWT.runInEventDispatchThread, then recreates that file empty and exposes it as a URL, an
 * appending output stream and a reader. A null dialog result throws UserCancelledException; a
 * failure while recreating leaves the file null, which isInitialized then reports as false.
 */
package com.t4l.export;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

/**
 * used to get an output stream and to create an URL
 */
public class FilesystemFileWriterDestination {

    public FilesystemFileWriterDestination(final JFrame frame) {
        MiscAWT.runInEventDispatchThread(true, new Runnable() {
            public void run() {
                File destination = MiscFileDialog.saveFileDialog(null, frame,
                        Strings.getDefaultStrings().getString("HTMLWriter.ZipDialogTitle"),
                        Strings.getDefaultStrings().getString("HTMLWriter.DefaultPublishName"), "pdf");
                if (destination != null)
                    destination.delete();
                file = destination;
            }
        });
        // The field set inside the dialog task is read here; a null destination is treated as
        // cancellation.
        if (file == null)
            throw new UserCancelledException();
        try {
            // Deleting and recreating keeps output starting from an empty file, even though
            // getOutputStream opens in append mode.
            if (file.exists())
                file.delete();
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
    }

    public boolean isInitialized() {
        return file != null;
    }

    public String getName() {
        return MiscIO.getFileNameWithoutSuffix(file);
    }

    public URL getIndexURL() {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public OutputStream getOutputStream() throws IOException {
        // The second argument makes this append, so only the constructor's recreation keeps
        // earlier content out.
        return new FileOutputStream(file, true);
    }

    public Reader getReader() throws IOException {
        return new FileReader(file);
    }

    public void close() throws IOException {
    }
    public File file;
}
