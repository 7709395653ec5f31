package com.t4l.io.remote;

import java.io.IOException;

/**
 * A transfer to a remote server failed.
 */
public class RemoteException extends IOException {
    public RemoteException(String message) {
        super(message);
    }
}
