/*
 * Five effect names and two shadow-type values as string constants, usable unqualified by any
 * class that implements this interface.
 */
package com.t4l.raster.looks;

/**
 * The names the look elements accept for their types.
 */
public interface LookConstants
{
  public static final String NAME_SHADOW = "shadow";
  public static final String NAME_GLOW = "glow";
  public static final String NAME_REFLECTION = "reflection";
  public static final String NAME_BEVEL = "bevel";
  public static final String NAME_SOFTEDGE = "softedge";
  /**
   * These two are values for a shadow's type, not element names.
   */
  public static final String VALUE_SHADOW_TYPE_DROP = "drop";
  public static final String VALUE_SHADOW_TYPE_PERSPECTIVE = "perspective";
}
