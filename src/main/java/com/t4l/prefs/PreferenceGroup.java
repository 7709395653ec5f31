/*
 * Resolves a message key to display text through a Strings table, once at construction and again
 * on each updateLocale, and falls back to the key itself when the table has no entry. Every shared
 * group constant uses the default Strings table. The preference dialog reads getLocalizedName each
 * time it lays out its tabs.
 */
package com.t4l.prefs;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.util.Locale;

/**
 * A named group of preferences. The preference dialog shows each group on its own tab.
 */
public class PreferenceGroup implements Localizable {
  public static final PreferenceGroup GENERAL_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.General");
  public static final PreferenceGroup PROXY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.Proxy");
  public static final PreferenceGroup LIBRARY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.Library");
  public static final PreferenceGroup SPELLCHECK_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.SpellCheck");
  public static final PreferenceGroup TEXT_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.Text");
  public static final PreferenceGroup LANGUAGE_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.Language");
  public static final PreferenceGroup ACCESSIBILITY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.Accessibility");
  public static final PreferenceGroup RESET_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "PreferenceGroup.Reset");

  private Strings strings;
  private String key;
  private String localizedName;

  public PreferenceGroup(Strings strings, String key) {
    this.strings = strings;
    this.key = key;
    updateLocale(strings.getLocale());
  }

  /**
   * The group's name in the current locale, or its key when no text is found.
   */
  public String getLocalizedName() {
    return localizedName;
  }

  /**
   * The Locale argument is not read; the text comes from whatever locale the strings table itself
   * holds.
   */
  public void updateLocale(Locale l) {
    String s = strings.get(key);
    localizedName = (s == null) ? key : s;
  }
}
