package com.t4l.prefs;

/**
 * Shows the preferences when the user asks for them.
 */
public interface PreferenceHandler {
  public void preferencesRequested();
}
