package com.t4l.online;

/**
 * A school subject as listed by the service.
 */
public class Subject extends OnlineMetadataEntity {
    public Subject(final String id, final String code, final String name) {
        super(id, code, name);
    }
}
