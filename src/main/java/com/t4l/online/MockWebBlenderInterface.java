package com.t4l.online;

/**
 * Marks an application that stands in for the web-site program when the portal client is tried
 * on its own.
 */
public interface MockWebBlenderInterface {
}
