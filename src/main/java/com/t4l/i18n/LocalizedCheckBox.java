package com.t4l.i18n;

import com.t4l.util.Strings;

import javax.swing.Icon;
import javax.swing.JCheckBox;

public class LocalizedCheckBox extends JCheckBox implements Localizable{
    Strings strings;
    String key;
    LocalizedString text, tooltipText;

    public LocalizedCheckBox(String key){
        this(Strings.getDefaultStrings(), key, null, false);
    }
    public LocalizedCheckBox(String key, boolean selected){
        // This constructor passes false and then applies selected afterwards.
        this(Strings.getDefaultStrings(), key, null, false);
        setSelected(selected);        
    }

    public LocalizedCheckBox(Strings strings, String key){
        this(strings, key, null, false);
    }

    public LocalizedCheckBox(Strings strings, String key, boolean selected){
        this(strings, key, null, selected);
    }

    public LocalizedCheckBox(Strings strings, String key, Icon icon){
        this(strings, key, icon, false);
    }

    public LocalizedCheckBox(Strings strings, String key, Icon icon, boolean selected){
        // Every constructor ends here, so strings must be non-null.
        super(strings.get(key), icon, selected);
        this.strings = strings;
        this.key = key;
        this.text = new LocalizedString.Basic(strings, key);

        // Applies the text and the key + "Tip" tooltip at once, after all fields are set.
        updateLocale(strings.getLocale());
    }

    /**
     * Updates the text and tooltip of this check box for the given locale.
     * Without a LocalizedString the text is read from the Strings object
     * using the key, and the tooltip using the key followed by "Tip".
     *
     * @param l the new locale to update this Localizable with.
     */
    public void updateLocale(java.util.Locale l){
        if(strings == null || key == null) return;
        if(text == null)
            super.setText(strings.get(key));
        else{
            text.updateLocale(l);
            super.setText(text.getLocalizedText());
        }
        if(tooltipText == null)
            super.setToolTipText(strings.get(key+"Tip"));
        else{
            tooltipText.updateLocale(l);
            super.setToolTipText(tooltipText.getLocalizedText());
        }
    }

    public void setText(LocalizedString s){
        text = s;
        // Reapplies the new string immediately, using the current locale of strings.
        updateLocale(strings.getLocale());
    }

    public void setToolTipText(LocalizedString ls){
        tooltipText = ls;
        updateLocale(strings.getLocale());
    }
}
