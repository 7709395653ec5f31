package com.t4l.online;

/**
 * An entry of one of the portal's fixed lists (languages, grade levels, subjects): an id, a
 * short code and a name.
 */
public class OnlineMetadataEntity extends OnlineEntity {
    protected final String code;
    protected final String name;

    public OnlineMetadataEntity(final String id, final String code, final String name) {
        super(id);
        this.code = code;
        this.name = name;
    }
}
