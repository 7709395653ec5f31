package com.t4l.export;

import com.obberex.swing.io.IOLocation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

/**
 * Where an export of several files (an HTML site, or a Flash player with its page) is written.
 * Paths are relative to the destination's root, such as "images/logo.png".
 * Call open before writing and close after.
 */
public interface FolderWriterDestination {

    public boolean isInitialized();

    public String getName();

    public void open() throws IOException;

    public void close() throws IOException;

    /**
     * Ends an export that did not finish, in place of close: an online save is dropped, not committed.
     */
    public void cancel() throws IOException;

    public void mkdir() throws IOException;

    public void mkdir(String childDir) throws IOException;

    public OutputStream getOutputStream(String path) throws IOException;

    /**
     * Returns null when the file can't be read back.
     */
    public Reader getReader(String path) throws IOException;

    public IOLocation getChildLocation(String name) throws IOException;

    public void setIndexResourceName(String resourceName) throws IOException;

    public URL getIndexURL();

    public URL getBaseURL() throws IOException;

    public String getURLExtension();
}
