package com.t4l.online;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * A session opened on the portal by a login, for the user who signed in.
 */
public class OnlineAppSession {
    private final User user;

    public OnlineAppSession(final User user) {
        this.user = user;
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
