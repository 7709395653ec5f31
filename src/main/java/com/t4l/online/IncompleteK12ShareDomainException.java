package com.t4l.online;

import java.io.IOException;

/**
 * Thrown by a login that named no organization while the account belongs to several: the
 * message lists them, so that the user can sign in again with one.
 */
public class IncompleteK12ShareDomainException extends IOException {
    public IncompleteK12ShareDomainException(final Organization[] organizations) {
        super(describe(organizations));
    }

    private static String describe(final Organization[] organizations) {
        final StringBuffer sb = new StringBuffer("Choose an organization:");
        for (int i = 0; i < organizations.length; i++) {
            sb.append(i == 0 ? " " : ", ").append(organizations[i]);
        }
        return sb.toString();
    }
}
