package com.t4l.export;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Where a single-file export (a PDF, or a ZIP archive) is written.
 * Call open before writing and close after.
 */
public interface FileWriterDestination {

    public boolean isInitialized();

    public String getName();

    public OutputStream getOutputStream() throws IOException;

    public URL getIndexURL();

    public void open() throws IOException;

    public void close() throws IOException;

    /**
     * Ends an export that did not finish, in place of close: an online save is dropped, not committed.
     */
    public void cancel() throws IOException;
}
