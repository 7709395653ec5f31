package com.t4l.i18n;

import com.t4l.util.Strings;

/**
 * A check box menu item whose text is localized through a Strings object and a key,
 * in the same way as LocalizedMenuItem.  It suits menu items that represent a
 * binary state rather than a command.
 */

public class LocalizedCheckBoxMenuItem extends com.t4l.swing.BetterCheckBoxMenuItem implements Localizable {

    protected Strings strings = null;
    protected String key = null;
    protected java.util.Locale locale = null; //last locale applied; repeated updates to the same locale are skipped

    public LocalizedCheckBoxMenuItem(Strings strings, String key){
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }

    public LocalizedCheckBoxMenuItem(String key){
        this(Strings.DEFAULT, key);
    }

    public void updateLocale(java.util.Locale l){
        // l must not be null, because l.equals is called on it. Repeating the last locale does
        // nothing.
        if(strings == null || key == null || l.equals(locale)) return;
        locale = l;
        // This changes the locale of the Strings object itself. With the one-argument constructor,
        // that object is Strings.DEFAULT.
        strings.setLocale(l);
        LocalizedMenuItem.updateMenuItem(this, strings, key, "");
    }

    public Object clone() throws CloneNotSupportedException {
        // The copy is a new item built from strings and key. Selection state and listeners are not
        // carried over.
        return new LocalizedCheckBoxMenuItem(strings, key);
    }
}
