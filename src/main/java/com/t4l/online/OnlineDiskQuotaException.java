package com.t4l.online;

import java.io.IOException;

/**
 * Thrown when the portal refuses a request because the account's storage is full.
 */
public class OnlineDiskQuotaException extends IOException {
    public OnlineDiskQuotaException() {
        super("Error: Account storage exceeded.");
    }
}
