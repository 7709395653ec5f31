/*
 * Keeps the values the portal lists for one activity, fixed once the constructor sets them; the id
 * is held by OnlineEntity.
 */
package com.t4l.online;

/**
 * An activity of the portal, which the users of its rosters work on.
 */
public class Activity extends OnlineEntity {
    private final String type;
    private final String title;
    private final String desc;
    private final String previewURL;
    /**
     * Kept as the text the portal sent; nothing here reads it as a date.
     */
    private final String dateLastModified;
    private final String size;
    private final Language language;
    /**
     * The array reference is stored as passed, so later changes by the caller show here too.
     */
    private final Roster[] rosters;

    public Activity(final String id, final String type, final String title, final String desc, final String previewURL,
            final String dateLastModified, final String size, final Language language, final Roster[] rosters) {
        super(id);
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.previewURL = previewURL;
        this.dateLastModified = dateLastModified;
        this.size = size;
        this.language = language;
        this.rosters = rosters;
    }
}
