package com.t4l.online;

/**
 * A class of users to whom an activity is given.
 */
public class Roster {
}
