package com.t4l.io.remote;

import java.io.IOException;

/**
 * A connection to a remote server could not be made.
 */
public class RemoteConnectionException extends IOException {
    public RemoteConnectionException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
