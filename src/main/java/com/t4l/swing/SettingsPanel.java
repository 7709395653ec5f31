package com.t4l.swing;

/**
 * A panel of settings for an export, kept in the preferences under a settings name.
 */
public abstract class SettingsPanel extends SaveablePanel {
}
