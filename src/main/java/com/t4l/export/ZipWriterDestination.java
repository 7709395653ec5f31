package com.t4l.export;

import com.obberex.swing.io.IOLocation;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A FolderWriterDestination implementation that writes to a ZIP file.
 * It reports no index URL or base URL.
 */
public class ZipWriterDestination implements FolderWriterDestination {

    public FileWriterDestination destination;

    /**
     * Opens the underlying file immediately; an IOException here aborts construction.
     */
    public ZipWriterDestination(FileWriterDestination destination) throws IOException {
        this.destination = destination;
        OutputStream fileOut = destination.getOutputStream();
        this.zos = new ZipOutputStream(fileOut);
    }
    public String getName() {
        return destination.getName();
    }
    public boolean isInitialized() {
        return zos != null;
    }
    public URL getIndexURL() {
        // no index URL is available for a ZIP archive
        return null;
    }
    public ZipOutputStream zos;
    /**
     * Each call starts a new entry. ZipOutputStream closes the previous entry when a new one
     * starts, so each entry must be fully written before the next is requested. A repeated path
     * makes putNextEntry throw.
     */
    public OutputStream getOutputStream(String path) throws IOException {
        return new ZipEntryOutputStream(zos, path);
    }
    public Reader getReader(String path) throws IOException {
        // the data is streamed out to the ZIP, not buffered, so it can't be read back
        return null;
    }
    public void open() {
    }
    /**
     * finish writes the archive's central directory; close then closes the file stream.
     */
    public void close() throws IOException {
        zos.finish();
        zos.close();
    }
    public void cancel() throws IOException {
        close();
    }
    public void setIndexResourceName(String resourceName) throws IOException {
        //the index resource name is ignored for ZIP archives
    }
    /**
     * There are no child locations or folders; an entry's path carries its folder names.
     */
    public IOLocation getChildLocation(String name) throws IOException {
        return null;
    }

    private class ZipEntryOutputStream extends FilterOutputStream
    {
        public ZipEntryOutputStream(ZipOutputStream zos, String filename)
            throws IOException
        {
            super(zos);
            ZipEntry zipEntry = new ZipEntry(filename);
            zos.putNextEntry(zipEntry);
        }
        /**
         * Ends only this entry; the shared archive stream stays open for later entries.
         */
        public void close() throws IOException {
            zos.closeEntry();
        }
    }

    public void mkdir() throws IOException {
    }
    public void mkdir(String childDir) throws IOException {
    }
    @Override
    public URL getBaseURL() throws IOException {
        return null;
    }
    public String getURLExtension() {
        return null;
    }
}
