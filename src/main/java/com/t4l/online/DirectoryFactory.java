/*
 * Merges the categories and projects read from one listing node into a single array, categories
 * first.
 */
package com.t4l.online;

import org.w3c.dom.Node;

/**
 * Reads a folder listing: its sub-folders (categories) first, then its projects.
 */
public class DirectoryFactory {

    public OnlineEntity[] createDirectoryList(final Node node) {
        final Category[] categories = new CategoryFactory().createCategoryList(node);
        final Project[] projects = new ProjectFactory().createProjectList(node);
        // With 2 categories and 3 projects the array has 5 slots: categories at 0 and 1, projects
        // at 2 to 4.
        final OnlineEntity[] entries = new OnlineEntity[categories.length + projects.length];
        System.arraycopy(categories, 0, entries, 0, categories.length);
        System.arraycopy(projects, 0, entries, categories.length, projects.length);
        return entries;
    }
}
