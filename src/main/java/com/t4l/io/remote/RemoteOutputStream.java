/*
 * Collects written bytes in a per-instance local temporary file and, on each close, uploads them
 * through a Remote to the file set with setFile, inside the directory set with chdir. The remote
 * must be chosen with setFile and chdir before close, since close passes both straight to the
 * remote. After uploading, the stream resets itself so it can be written and closed again.
 */
package com.t4l.io.remote;

import com.t4l.io.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.JFrame;

/** 
 * The RemoteOutputStream buffers written data in a local temporary file
 * and uploads it to the current remote file on close.
 */

public abstract class RemoteOutputStream extends FileOutputStream {
    /**
     * Shared by all instances and used only to satisfy the superclass constructor.
     */
    static File initfile;

    static {
        try {
            initfile = FileManager.createTempFile();
        } catch (Exception ex) {
        }
    }

    Remote remote;
    RemoteFile dir;
    RemoteFile currentFile;
    File outfile;
    FileOutputStream output;

    public abstract Remote getNewRemote(JFrame parent);

    public RemoteOutputStream(Remote remote) throws Exception {
        // The inherited stream is opened on the shared file and closed at once, so every write
        // below goes to the output field instead.
        super(RemoteOutputStream.initfile);
        super.close();

        //we make a new connection to the remote if needed
        if (remote == null) {
            // Subclasses supply the connection here, with no parent window.
            this.remote = getNewRemote(null);
        } else {
            this.remote = remote;
        }

        // Holds everything written since the last close.
        this.outfile = FileManager.createTempFile();
        output = new FileOutputStream(outfile);
    }

    public void setFilename(String filename) {
        throw new RuntimeException("RemoteOutputStream.setFilename unsupported.");
    }

    public void setFile(RemoteFile file) {
        this.currentFile = file;
    }

    public void chdir(RemoteFile dir) {
        this.dir = dir;
    }

    public boolean equals(Object obj) {
        return output.equals(obj);
    }

    public void flush() throws IOException {
        output.flush();
    }

    public FileChannel getChannel() {
        return output.getChannel();
    }

    public int hashCode() {
        return output.hashCode();
    }

    public String toString() {
        return output.toString();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        output.write(b);
    }

    public void write(int b) throws IOException {
        output.write(b);
    }

    public void close() throws IOException {
        try {
            _close();
        } catch (Exception ex) {
            throw new RemoteException(ex.getMessage());
        }
    }

    private void _close() throws Exception {
        output.close();

        System.currentTimeMillis();

        // When the remote is not connected nothing is uploaded, yet the buffered bytes are still
        // discarded below.
        if (remote.isConnected()) {
            remote.chdir(dir);
            remote.put(outfile.getAbsolutePath(), currentFile, true);
        }

        // Emptying and reopening the buffer means each close uploads only the bytes written since
        // the previous close.
        outfile.delete();
        outfile.createNewFile();
        output = new FileOutputStream(outfile);
    }

    public void addRemoteListener(RemoteListener listener) {
        remote.addRemoteListener(listener);
    }

    public void removeRemoteListener(RemoteListener listener) {
        remote.removeRemoteListener(listener);
    }
}
