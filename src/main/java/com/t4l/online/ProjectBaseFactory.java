package com.t4l.online;

/**
 * The factories of the entities that stand in a user's project listing: projects, activities,
 * categories and the records of deleted projects.
 */
public abstract class ProjectBaseFactory extends OnlineEntityFactory {
}
