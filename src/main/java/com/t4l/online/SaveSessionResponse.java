package com.t4l.online;

/**
 * The portal's answer to a step of a save session (start, commit or cancel) on a project.
 */
public class SaveSessionResponse extends OnlineEntity {
    private final String type;
    private final String status;

    public SaveSessionResponse(final String id, final String type, final String status) {
        super(id);
        this.type = type;
        this.status = status;
    }
}
