package com.t4l.online;

/**
 * A grade level as listed by the service, with the reading level it stands for.
 */
public class GradeLevel extends OnlineMetadataEntity {
    private final String readingLevel;

    public GradeLevel(final String id, final String code, final String name, final String readingLevel) {
        super(id, code, name);
        this.readingLevel = readingLevel;
    }
}
