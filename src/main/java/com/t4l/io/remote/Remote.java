package com.t4l.io.remote;

/**
 * A connection to a remote file system (a WebDAV server or a cloud account) on which sites are
 * browsed and published. Paths not starting with "/" are taken from the current directory.
 */
public interface Remote {

    public void setRemoteHost(String host);

    public void setLogin(String user, String password);

    public void setPort(int port);

    /** The time in milliseconds to wait for the server. */
    public void setTimeout(int timeout);

    /** Opens the connection and changes to the given directory, or stays at the current one for null. */
    public void connect(RemoteFile path) throws Exception;

    public boolean isConnected();

    public void quit() throws Exception;

    /** Stops the transfer that is going on. */
    public void abort();

    public void chdir(RemoteFile dir) throws Exception;

    public void cdup();

    public RemoteFile pwd() throws Exception;

    /** Lists the given directory, or the current one for null. */
    public RemoteFile[] dir(RemoteFile path) throws Exception;

    /** Whether the named file is in the given directory (the current one for null). */
    public boolean exists(RemoteFile path, String file);

    public boolean canWrite(RemoteFile path);

    public void mkdir(RemoteFile dir, String name) throws Exception;

    public void rmdir(RemoteFile dir, boolean recurse);

    public void rename(RemoteFile file, String newname) throws Exception;

    /** Sends a local file; an existing remote file is replaced only if overwrite is true. */
    public void put(String localPath, RemoteFile remote, boolean overwrite) throws Exception;

    public void addRemoteListener(RemoteListener listener);

    public void removeRemoteListener(RemoteListener listener);

    /** When set, files are sent without asking the server whether they exist already. */
    public void ignoreExistingFileCheck(boolean ignoreExistingFiles);

    public boolean isIgnoringExistingFileCheck();
}
