package com.t4l.util;

/**
 * An object with a name the user may see and, when allowed, change.
 */
public interface Nameable {
  public String getName();

  public boolean isRenameable();

  /**
   * @return true when the name was accepted.
   */
  public boolean setName(String s);
}
