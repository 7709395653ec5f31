/*
 * Holds the values the portal lists for one project, fixed at construction, and exposes the type,
 * title, public address, home-page flag and extension; the id lives in OnlineEntity.
 */
package com.t4l.online;

/**
 * A project of the user on the portal: a published site, movie or document, with its public
 * address.
 */
public class Project extends OnlineEntity {
    private final String type;
    private final String title;
    private final String desc;
    private final String previewURL;
    private final String dateLastModified;
    private final String size;
    private final Language language;
    private final String publicURL;
    /**
     * Boxed so that a reply without the flag can leave it null, which isDefault then reads as
     * false.
     */
    private final Boolean isDefault;
    private final String extension;

    public Project(final String id, final String type, final String title, final String desc, final String previewURL,
            final String dateLastModified, final String size, final Language language, final String publicURL,
            final Boolean isDefault, final String extension) {
        super(id);
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.previewURL = previewURL;
        this.dateLastModified = dateLastModified;
        this.size = size;
        this.language = language;
        this.publicURL = publicURL;
        // Stored as passed, possibly null; callers go through isDefault instead of reading it.
        this.isDefault = isDefault;
        this.extension = extension;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPublicURL() {
        return publicURL;
    }

    /** Whether the project is the user's home page. */
    public boolean isDefault() {
        // Null counts as false, so only an explicit true marks the project as the user's home
        // page.
        return isDefault != null && isDefault.booleanValue();
    }

    public String getExtension() {
        return extension;
    }
}
