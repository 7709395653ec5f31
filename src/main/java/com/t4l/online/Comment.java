package com.t4l.online;

/**
 * A comment left on a project.
 */
public class Comment {
}
