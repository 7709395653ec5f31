package com.t4l.util;

import com.t4l.SystemConfiguration;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The settings an administrator fixed for every user in the INI file.
 */
public class GroupPolicy {
  /**
   * Writes the settings in force to the session log.
   */
  public static void profile() {
    Properties p = SystemConfiguration.getDefaultFamily("");
    if (p == null || p.size() == 0) {
      System.out.println("GroupPolicy: no administrator settings.");
      return;
    }
    for (Enumeration e = p.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      System.out.println("GroupPolicy: " + key + " = " + p.getProperty(key));
    }
  }
}
