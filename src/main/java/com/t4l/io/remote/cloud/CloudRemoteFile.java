package com.t4l.io.remote.cloud;

import com.t4l.io.remote.RemoteFile;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A file or folder of a cloud account: its path, and the id and size the server gave it (null
 * and -1 for a path not read from a listing).
 */
public class CloudRemoteFile implements RemoteFile {
    String id;
    String path;
    boolean directory;
    long size;

    public CloudRemoteFile(String path, boolean directory) {
        this(null, path, directory, -1);
    }

    public CloudRemoteFile(String id, String path, boolean directory, long size) {
        this.id = id;
        this.path = path;
        this.directory = directory;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public boolean isFile() {
        return !directory;
    }

    public boolean isDirectory() {
        return directory;
    }

    public Icon getIcon() {
        return UIManager.getIcon(directory ? "FileView.directoryIcon" : "FileView.fileIcon");
    }

    public String getPath() {
        return path;
    }

    /** The last element of the path; a folder's keeps its trailing "/". */
    public String getName() {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String name = p.substring(p.lastIndexOf('/') + 1);
        return path.endsWith("/") ? name + "/" : name;
    }

    public long getSize() {
        return size;
    }

    public String toString() {
        return path;
    }
}
