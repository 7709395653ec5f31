/*
 * Base class for one preferences page, holding its display name, its PreferenceGroup and the
 * Window hosting it; subclasses supply loading, the panel and their own locale refresh.
 * updateLocale first refreshes every shared static group and only then calls the subclass, so
 * subclass code sees group names already in the new locale.
 */
package com.t4l.prefs;

import com.t4l.doc.Saveable;
import com.t4l.i18n.Localizable;

import java.awt.Window;
import java.util.Locale;

import javax.swing.JPanel;

public abstract class Preference implements Saveable, Localizable {

  /**
   * Priorities run from 0 for HIGH_PRIORITY to 3 for LOWEST_PRIORITY; these fields are static but
   * not final.
   */
  public static int HIGH_PRIORITY = 0;

  public static int MED_PRIORITY = 1;

  public static int LOW_PRIORITY = 2;

  public static int LOWEST_PRIORITY = 3;

  public final static String FONT_DEFAULT = "textbox.font.default";

  public final static String FONTSIZE_DEFAULT = "textbox.fontsize.default";

  public final static String ALIGNMENT_DEFAULT = "textbox.alignment.default";

  protected String name;

  protected PreferenceGroup group;

  Window host;

  public Preference (String name, PreferenceGroup group) {
    this.name = name;
    this.group = group;
  }

  public Preference (PreferenceGroup group) {
    // The name is copied from the group's localized name at construction; updateLocale here does
    // not change it.
    this.name = group.getLocalizedName();
    this.group = group;
  }

  public String getName () {
    return name;
  }

  public PreferenceGroup getGroup () {
    return group;
  }

  public Window getHost () {
    return host;
  }

  public void setHost (Window host) {
    this.host = host;
  }

  public abstract void load () throws Exception;

  public abstract JPanel getPanel ();

  /**
   * Refreshes all eight predefined groups, whatever preference triggered the call.
   */
  public final static void updateStaticLocale (Locale l) {
    PreferenceGroup.GENERAL_GROUP.updateLocale(l);
    PreferenceGroup.PROXY_GROUP.updateLocale(l);
    PreferenceGroup.LIBRARY_GROUP.updateLocale(l);    
    PreferenceGroup.SPELLCHECK_GROUP.updateLocale(l);
    PreferenceGroup.TEXT_GROUP.updateLocale(l);
    PreferenceGroup.LANGUAGE_GROUP.updateLocale(l);
    PreferenceGroup.ACCESSIBILITY_GROUP.updateLocale(l);
    PreferenceGroup.RESET_GROUP.updateLocale(l);
  }

  final public void updateLocale (Locale l) {
    updateStaticLocale(l);
    updatePreferenceLocale(l);
  }

  public abstract void updatePreferenceLocale (Locale l);

  /**
   * Returns the priority of this preference.  HIGH_PRIORITY,
   * MED_PRIORITY, LOW_PRIORITY and LOWEST_PRIORITY are the usual values.
   */
  public int getPriority () {
    // Subclasses override this to report a different level; the default is 1.
    return MED_PRIORITY;
  }

}
