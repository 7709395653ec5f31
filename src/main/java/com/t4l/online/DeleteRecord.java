/*
 * Keeps what the portal reports about one deleted project, fixed at construction; the deletion
 * date stays text, and the id goes to OnlineEntity.
 */
package com.t4l.online;

/**
 * The portal's record of a deleted project.
 */
public class DeleteRecord extends OnlineEntity {
    private final String type;
    private final String title;
    private final String desc;
    private final String dateDeleted;

    public DeleteRecord(final String id, final String type, final String title, final String desc, final String dateDeleted) {
        super(id);
        this.type = type;
        this.title = title;
        this.desc = desc;
        this.dateDeleted = dateDeleted;
    }
}
