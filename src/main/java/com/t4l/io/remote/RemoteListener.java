package com.t4l.io.remote;

/**
 * Follows the exchange with a remote server: the commands sent, the replies and the bytes
 * transferred.
 */
public interface RemoteListener {

    public void logCommand(String command);

    public void logReply(String reply);

    public void bytesTransferred(long count, long total);

    public void bytesTransferred(long count);
}
