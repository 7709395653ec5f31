package com.t4l.online;

/**
 * A file inside a project on the portal; its id is the project's.
 */
public class ProjectFile extends OnlineEntity {
    private final String type;
    private final String key;
    private final String name;
    private final String dirPath;
    private final String size;

    public ProjectFile(final String projectId, final String type, final String key, final String name, final String dirPath, final String size) {
        super(projectId);
        this.type = type;
        this.key = key;
        this.name = name;
        this.dirPath = dirPath;
        this.size = size;
    }

    public String getProjectId() {
        return getId();
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The folder of the file inside the project. */
    public String getDirPath() {
        return dirPath;
    }
}
