package com.t4l.io.remote;

import com.t4l.io.remote.cloud.Cloud;
import com.t4l.io.remote.cloud.CloudRemoteFile;
import com.t4l.io.remote.ftp.FTPCommonsRemoteFile;
import com.t4l.io.remote.webdav.WebDav;
import com.t4l.io.remote.webdav.WebDavRemoteFile;

/**
 * creates a RemoteFile of the given implementation class, or of the class that the given
 * Remote lists, for a path;
 * a path ending in "/" is taken as a directory
 */
public class RemoteFileFactory {
    /**
     * Returns null for a null path and for any class not matched below, so callers must check
     * the result.
     */
    public static RemoteFile createRemoteFile(Class c, String filename) {
        if (filename == null) {
            return null;
        }

        // Matching uses equals, so subclasses of these types fall through to null.
        if (FTPCommonsRemoteFile.class.equals(c)) {
            return FTPCommonsRemoteFile.createFTPFile(filename, filename.endsWith("/"));
        }

        if (WebDavRemoteFile.class.equals(c) || WebDav.class.equals(c)) {
            return new WebDavRemoteFile(filename, filename.endsWith("/"));
        }

        if (CloudRemoteFile.class.equals(c) || Cloud.class.equals(c)) {
            return new CloudRemoteFile(filename, filename.endsWith("/"));
        }

        return null;
    }
}
