package com.t4l.online;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class OnlineEntity {
    private final String id;

    public OnlineEntity(final String id) {
        if (id == null) {
            throw new IllegalArgumentException("OnlineEntity cannot have null id");
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * uses ToStringBuilder to implement inheritable toString() method.
     * @return string containing object toString() info
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }    
}
